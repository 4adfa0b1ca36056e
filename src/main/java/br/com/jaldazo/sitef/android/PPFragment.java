/*
 * Shows an on-screen pinpad as a dialog at the top of the activity, with a white text display
 * above optional function keys (F1 to F4), number keys and Cancel, Clear and Confirm keys. Sizes
 * come from a display type that init picks from the screen height in pixels. A worker thread calls
 * showPinpad, which starts the dialog and then blocks on the fragment's monitor. It wakes when the
 * dialog's show listener sets the static visibility flag and notifies. Key presses store an
 * integer code that the caller polls with getKey, and showText pushes display text to the UI
 * thread.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * newInstance or init must run before the fragment is shown, because init sets activity and
 * displayType, and every view builder uses them.
 */
public class PPFragment extends DialogFragment {
	/**
	 * The display sizes, margins and font sizes here are raw pixels, not dp. Font sizes pass
	 * through dpiIndependentDip, so they reach the screen at the same pixel size on any density.
	 */
	static final int DISPLAY_HEIGHT = 322;
	static final int DISPLAY_HEIGHT_MINI = 222;
	static final int DISPLAY_HEIGHT_MICRO = 111;
	static final int DISPLAY_WIDTH = 600;
	static final int DISPLAY_MARGIN = 30;
	static final int DISPLAY_MARGIN_MINI = 10;
	static final int DISPLAY_MARGIN_MICRO = 5;
	static final float DISPLAY_FONTSIZE = 60;
	static final float DISPLAY_FONTSIZE_MINI = 40;
	static final float DISPLAY_FONTSIZE_MICRO = 20;
	static final float DISPLAY_FONTSIZE_ALTERNATIVE = 35;
	static final float BUTTON_FONTSIZE_CANCEL = 53;
	static final float BUTTON_FONTSIZE_CLEAR = 63;
	static final float BUTTON_FONTSIZE_CONFIRM = 60;
	static final float BUTTON_FONTSIZE_NUMBER = 60;
	static final float BUTTON_FONTSIZE_CANCEL_MINI = 40;
	static final float BUTTON_FONTSIZE_CANCEL_MICRO = 20;
	static final float BUTTON_FONTSIZE_CLEAR_MINI = 40;
	static final float BUTTON_FONTSIZE_CLEAR_MICRO = 20;
	static final float BUTTON_FONTSIZE_CONFIRM_MINI = 43;
	static final float BUTTON_FONTSIZE_CONFIRM_MICRO = 22;
	static final float BUTTON_FONTSIZE_NUMBER_MINI = 35;
	static final float BUTTON_FONTSIZE_NUMBER_MICRO = 18;

	/**
	 * Used for Cancel, Clear and Confirm in place of the per-key sizes when visual accessibility
	 * is on, but only for the MICRO, MINI and ALTERNATIVE types.
	 */
	static final float BUTTON_FONTSIZE_ACCESSIBILITY_MINI = 30;
	static final float BUTTON_FONTSIZE_ACCESSIBILITY_MICRO = 15;

	private TextView display;
	/**
	 * The prompt and the entry are held separately so each gets its own alignment span in
	 * alignedText. Both start empty so the display can be built before any showText call.
	 */
	private String displayText = "";
	private Alignment displayTextAlign = Alignment.ALIGN_NORMAL;
	private String displayEntry = "";
	private Alignment displayEntryAlign = Alignment.ALIGN_NORMAL;

	protected Button btnF1;
	protected Button btnF2;
	protected Button btnF3;
	protected Button btnF4;
	protected Button btn0;
	protected Button btn1;
	protected Button btn2;
	protected Button btn3;
	protected Button btn4;
	protected Button btn5;
	protected Button btn6;
	protected Button btn7;
	protected Button btn8;
	protected Button btn9;
	protected Button btnCancel;
	protected Button btnClear;
	protected Button btnConfirm;
	protected Activity activity;
	/**
	 * The monitor that the show listener notifies to wake showPinpad. The constructor sets it to
	 * this, and setThis can replace it.
	 */
	private PPFragment This;

	PPMessageHandler ppMessageHandler;
	protected boolean visualAccessibility;

	/**
	 * Chosen once in init from the screen height in pixels. It selects the font, height and margin
	 * sets used by createDisplay, createKeyboard, createNumberButton and onStart.
	 */
	protected enum DisplayType {
		MICRO_DISPLAY,
		MINI_DISPLAY,
		STANDARD_DISPLAY,
		ALTERNATIVE_DISPLAY,
	}

	protected DisplayType displayType;

	private boolean isGpos = false;

	private LinearLayout rootLayout;

	public PPFragment() {
		This = this;
	}

	public View getRootLayout(){
		return rootLayout;
	}

	/**
	 * The fragment is built by the no-argument constructor and then given its activity and handler
	 * through init. That keeps a public empty constructor for the framework.
	 */
	public static PPFragment newInstance(Activity activity, PPMessageHandler ppMessageHandler, boolean visualAccessibility) {
		PPFragment pp = new PPFragment();
		pp.init(activity, ppMessageHandler, visualAccessibility);
		return pp;
	}
	
	protected void init(Activity activity, PPMessageHandler ppMessageHandler, boolean visualAccessibility) {
		this.activity = activity;
		this.ppMessageHandler = ppMessageHandler;
		this.visualAccessibility = visualAccessibility;
		// Order matters: 736 is tested before the <= 800 range. For example, 480 gives MICRO, 736
		// gives ALTERNATIVE, 720 gives MINI and 1080 gives STANDARD. The height is that of the
		// current orientation.
		int height = heightPixels();

		// Caso não haja definição de resolução específica, deve ser definida como
		// do tipo STANDARD_DISPLAY.
		if (height <= 500 ) {
			displayType = DisplayType.MICRO_DISPLAY;
		} else if (height == 736) {
			displayType = DisplayType.ALTERNATIVE_DISPLAY;
		} else if (height <= 800) {
			displayType = DisplayType.MINI_DISPLAY;
		} else {
			displayType = DisplayType.STANDARD_DISPLAY;
		}

		Log.d("!!!RPLDBGTST!!!", "displayType = ["+displayType+"]");
	}

	private int heightPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	/**
	 * Divides pixels by density so that setTextSize with a dip unit, which multiplies by density
	 * again, lands on the original pixel count. For example, 60 at density 2.0 gives 30 dip, which
	 * renders as 60 px.
	 */
	public static float dpiIndependentDip(float px, DisplayMetrics displayMetrics) {
        return (px / displayMetrics.density);
    }

	private boolean pinpadCreated = false;
	/**
	 * Static, so the flag is shared by all instances of the class. setPinpadVisible and
	 * getPinpadVisible can change and read it without an instance.
	 */
	private static boolean pinpadVisible = false;
	private boolean showNumberKeys = false;
	private boolean showFuncKeys = false;

	/**
	 * Volatile because the UI thread writes it from click listeners and onDismiss, while the
	 * waiting caller reads it through getKey on another thread. Before any show it reads 10.
	 */
	private volatile int getKeyResult = 10;
	
    public boolean getShowNumberKeys() {
    	return showNumberKeys;
	}

	public void showPinpadDisplayOnly() {
		showPinpad(false, false);
	}

	public void showPinpadFuncOnly() {
		showPinpad(true, false);
	}

	public void showPinpadNumericOnly() {
		showPinpad(false, true);
	}

	public void showPinpad() {
		showPinpad(true, true);
	}
	
    public void setPinpadCreated(boolean isCreated) {
    	pinpadCreated = isCreated;
    }

	/**
	 * Returns at once if a pinpad is already visible. Otherwise it blocks until the dialog's
	 * onShow runs, so the caller must be a thread other than the UI thread, which has to stay free
	 * to show the dialog and run the listener.
	 */
	public synchronized void showPinpad(boolean showFuncKeys, boolean showNumberKeys) {
		if (pinpadVisible) {
			return;
		}

		FragmentManager fm = activity.getFragmentManager();
		if (pinpadCreated) {
			fm.beginTransaction().remove(this).commit(); // Se foi previamente criado, não posso chamar o show novamente
			pinpadCreated = false;
		}
		this.showNumberKeys = showNumberKeys;
		this.showFuncKeys = showFuncKeys;
		// Resets the last key code before the new dialog appears, so a code left from an earlier
		// session is not read as a fresh press.
		getKeyResult = 1;
		
		show(fm, "Pinpad"); // é assincrono, retorna imediatamente.
		// wait() releases this monitor, which lets the onShow listener synchronize on This and
		// notify. The loop re-checks the flag, so early or spurious wakeups and interrupts just go
		// back to waiting.
		while (!pinpadVisible) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}
	
	public boolean isPinpadVisible() {
		return pinpadVisible;
	}
	
	public int getKey() {
		return getKeyResult;
	}
	
	/**
	 * Clears the flag before dismissing so a later showPinpad is not skipped. A call while nothing
	 * is visible does nothing.
	 */
	public synchronized void hidePinpad() {
		if (pinpadVisible) {
			pinpadVisible = false;
			dismiss();
		}
	}
	/**
	 * Each button gets a 48 dp minimum in both dimensions and a monospace face. The font size
	 * passes through dpiIndependentDip, so it is in raw pixels.
	 */
	private Button createButton(Context context, String text, float fontSize, int textStyle) {
		Button b = new Button(context);
		b.setMinimumHeight(convertDpToPx(context, 48));
		b.setMinimumWidth(convertDpToPx(context, 48));
		b.setMinHeight(convertDpToPx(context, 48));
		b.setMinWidth(convertDpToPx(context, 48));
		b.setText(text);
		b.setTypeface(Typeface.MONOSPACE, textStyle);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpiIndependentDip(fontSize, context.getResources().getDisplayMetrics()));
		// The id is the label's string hash, so "1" gets 49. Two buttons with the same label would
		// share an id.
		b.setId(text.hashCode());
		return b;
	}

	/**
	 * MINI and ALTERNATIVE share the mini size. STANDARD falls to the default. No click listener
	 * is attached here.
	 */
	protected Button createNumberButton(Context context, String text) {
		float fontSize;
		switch (displayType) {
			case MICRO_DISPLAY:
				fontSize = BUTTON_FONTSIZE_NUMBER_MICRO;
				break;
			case MINI_DISPLAY:
			case ALTERNATIVE_DISPLAY:
				fontSize = BUTTON_FONTSIZE_NUMBER_MINI;
				break;
			default:
				fontSize = BUTTON_FONTSIZE_NUMBER;
				break;
		}

		return createButton(context, text, fontSize, Typeface.BOLD);
	}

	/**
	 * The listener only stores ppCode in getKeyResult, and the polling caller reads it through
	 * getKey. The dialog stays open.
	 */
	private Button createFunctionButton(Context context, String text, float fontSize, int textStyle, final int ppCode) {
		Button b = createButton(context, text, fontSize, textStyle);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getKeyResult = ppCode;
			}
		});
		return b;
	}
	
	/**
	 * Short form used for the F keys: 50 px font and a normal style.
	 */
	private Button createFunctionButton(Context context, String text, final int ppCode) {
		return createFunctionButton(context, text, 50, Typeface.NORMAL, ppCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("!!!RPLDBGTST!!!", "PPFragment onCreate");
	}

	/**
	 * Builds the display with the text already stored by showText, so text set before the view
	 * existed is shown when it is created. STANDARD gets a fixed 600 px width. The other types
	 * fill the parent width.
	 */
	private void createDisplay(LinearLayout linearLayout) {
		display = new TextView(activity);
		display.setText(alignedText());
		display.setTypeface(Typeface.MONOSPACE);
		display.setPadding(10, 18, 10, 10);
		
		LayoutParams displayParam;
		int width;
		int height;
		float fontSize;
		int margin;
		
		switch (displayType) {
			case MICRO_DISPLAY:
			    width = LayoutParams.MATCH_PARENT;
			    height = DISPLAY_HEIGHT_MICRO;
			    fontSize = DISPLAY_FONTSIZE_MICRO;
			    margin = DISPLAY_MARGIN_MICRO;
				break;
			case MINI_DISPLAY:
			    width = LayoutParams.MATCH_PARENT;
			    height = DISPLAY_HEIGHT_MINI;
			    fontSize = DISPLAY_FONTSIZE_MINI;
			    margin = DISPLAY_MARGIN_MINI;
				break;
			case ALTERNATIVE_DISPLAY:
			    width = LayoutParams.MATCH_PARENT;
			    height = DISPLAY_HEIGHT_MINI;
			    fontSize = DISPLAY_FONTSIZE_ALTERNATIVE;
			    margin = DISPLAY_MARGIN_MINI;
				break;
			default:
			    width = DISPLAY_WIDTH;
			    height = DISPLAY_HEIGHT;
			    fontSize = DISPLAY_FONTSIZE;
			    margin = DISPLAY_MARGIN;
				break;
		}

		displayParam = new LayoutParams(width, height);
		display.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpiIndependentDip(fontSize, activity.getResources().getDisplayMetrics()));
	
		displayParam.setMargins(margin, 0, margin, 0);
		displayParam.gravity = Gravity.CENTER;
		linearLayout.addView(display, displayParam);
		
		display.setBackgroundColor(Color.WHITE);
		display.setTextColor(Color.BLACK);
		linearLayout.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Cancel, Clear and Confirm are always created here, but are only placed here when function
	 * keys are shown without number keys. With number keys, drawNumberKeys places them in its last
	 * row, so it must run after these buttons exist. With neither set, they are never added to the
	 * layout.
	 */
	private void createKeyboard(LinearLayout linearLayout, boolean visualAccessibility, boolean showFuncKeys, boolean showNumberKeys) {
		/* BOTTOM - inicio */
		float cancelFontSize = BUTTON_FONTSIZE_CANCEL;
		float clearFontSize = BUTTON_FONTSIZE_CLEAR;
		float confirmFontSize = BUTTON_FONTSIZE_CONFIRM;

		// este codigo so tem efeito so nao for utilizado dummy para F1
		btnF1 = createFunctionButton(this.activity, "dummy", 4);
		switch (displayType) {
			case MICRO_DISPLAY:
				cancelFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MICRO : BUTTON_FONTSIZE_CANCEL_MICRO;
				clearFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MICRO : BUTTON_FONTSIZE_CLEAR_MICRO;
				confirmFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MICRO : BUTTON_FONTSIZE_CONFIRM_MICRO;
				break;
			case MINI_DISPLAY:
			case ALTERNATIVE_DISPLAY:
				cancelFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CANCEL_MINI;
				clearFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CLEAR_MINI;
				confirmFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CONFIRM_MINI;
				break;
			default:
				cancelFontSize = BUTTON_FONTSIZE_CANCEL;
				clearFontSize = BUTTON_FONTSIZE_CLEAR;
				confirmFontSize = BUTTON_FONTSIZE_CONFIRM;
				break;
		}

		// The key codes sent are 13 for Cancel, 8 for Clear and 0 for Confirm. The function keys
		// send 4 to 7.
		btnCancel = createFunctionButton(activity, "\u2715", cancelFontSize, Typeface.NORMAL, 13);
		btnClear = createFunctionButton(activity, "\u25C1", clearFontSize, Typeface.BOLD, 8);
		btnConfirm = createFunctionButton(activity, "\u25EF", confirmFontSize, Typeface.BOLD, 0);

		int textColor = btnCancel.getCurrentTextColor();
		// Sums the R, G and B parts of the theme's default button text color. The maximum is 765,
		// and 381 is about half of it. A light default such as white (765) keeps white text, and a
		// dark one such as black (0) gets black.
		int colorSum = ((textColor >> 16) & 0xFF) + ((textColor >> 8) & 0xFF) + (textColor & 0xFF);
		if (colorSum > 381) {
			textColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
		} else {
			textColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
		}
		btnCancel.setTextColor(textColor);
		btnCancel.setBackgroundColor(Color.argb(0xFF, 0xFF, 0x00, 0x00));
		btnClear.setTextColor(textColor);
		btnClear.setBackgroundColor(Color.argb(0xFF, 0xF0, 0xD0, 0x00));
		btnConfirm.setTextColor(textColor);
		btnConfirm.setBackgroundColor(Color.argb(0xFF, 0x00, 0xA0, 0x00));

		if (showFuncKeys) {
			LinearLayout cellLayout = new LinearLayout(activity);
			cellLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(5,5,5,5);
			btnF1 = createFunctionButton(activity, "F1", 4);
			cellLayout.addView(btnF1, params);
			btnF2 = createFunctionButton(activity, "F2", 5);
			cellLayout.addView(btnF2, params);
			btnF3 = createFunctionButton(activity, "F3", 6);
			cellLayout.addView(btnF3, params);
			btnF4 = createFunctionButton(activity, "F4", 7);
			cellLayout.addView(btnF4, params);
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120);
			cellParam.setMargins(10,5,10,5);
			linearLayout.addView(cellLayout, cellParam);

			// Without number keys, the three action keys share one 200 px row under the F keys.
			// They use the same weighted params, so each takes an equal share of the width.
			if (!showNumberKeys) {
				LinearLayout bottom = new LinearLayout(activity);
				bottom.setOrientation(LinearLayout.HORIZONTAL);
				bottom.addView(btnCancel, params);
				bottom.addView(btnClear, params);
				bottom.addView(btnConfirm, params);
				cellParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
				cellParam.setMargins(10,0,10,10);
				linearLayout.addView(bottom, cellParam);
			}
		}
		/* BOTTOM - fim */
		if (showNumberKeys) {
			// Both branches currently lay out the same grid. The accessibility one is protected,
			// so a subclass can override it.
			if (visualAccessibility) {
				drawNumberKeysForAccessibility(linearLayout);
			} else {
				drawNumbers(linearLayout);
			}
		}
	}

	/**
	 * Public so the same layout can be built outside the dialog. The inner layout gets the given
	 * size, then the display is added first and the keys under it.
	 */
	public LinearLayout getPinpadView(int widthPixel, int heightPixel, boolean visualAccessibility, boolean showFuncKeys, boolean showNumberKeys) {
		LinearLayout rootLayout = new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(linearLayout, new LinearLayout.LayoutParams(widthPixel, heightPixel));

		createDisplay(linearLayout);
		createKeyboard(linearLayout, visualAccessibility, showFuncKeys, showNumberKeys);
		return rootLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
		super.onCreateView(inflater, container, saved_instance_state);

		rootLayout = getPinpadView(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				visualAccessibility,
				showFuncKeys,
				showNumberKeys);

		Dialog dialog = this.getDialog();

		// The listener runs on the UI thread once the dialog is on screen. It sets the shared flag
		// and wakes the thread blocked in showPinpad, except when isGpos is set, where it leaves
		// the flag alone.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (!isGpos) {
					synchronized (This) {
						pinpadVisible = true;
						This.notify();
					}
				}
			}
		});

        dialog.setCanceledOnTouchOutside(false);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.TOP;
		// Pins the dialog to the top of the screen and clears the dimming flag, so the activity
		// behind stays undimmed.
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);

		// Marks the view as built. showText then pushes text to the live display, setPinpadEnabled
		// updates the buttons, and the next showPinpad removes this fragment before showing it
		// again.
		pinpadCreated = true;
		return rootLayout;
	}

	private void drawNumbers(LinearLayout linearLayout) {
		drawNumberKeys(linearLayout);
	}

	/**
	 * A four-row table. The rows holding 1 to 9 have weight 1 and the last row has weight 2, so
	 * the last row gets twice their height.
	 */
	private void drawNumberKeys(LinearLayout linearLayout) {
		TableLayout cellLayout = new TableLayout(activity);
		cellLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		cellLayout.setStretchAllColumns(true);
		cellLayout.setPadding(5, 0, 5, 10);

		TableLayout.LayoutParams lineParam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		TableLayout.LayoutParams lineParam4n = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);

		TableRow r1, r2, r3, r4;
		r1 = new TableRow(activity);
		r1.setLayoutParams(lineParam);
		r2 = new TableRow(activity);
		r2.setLayoutParams(lineParam);
		r3 = new TableRow(activity);
		r3.setLayoutParams(lineParam);
		r4 = new TableRow(activity);
		r4.setLayoutParams(lineParam4n);

		TableRow.LayoutParams celllp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		celllp.setMargins(5, 5, 5, 5);

		btn1 = createNumberButton(activity, "1");
		btn2 = createNumberButton(activity, "2");
		btn3 = createNumberButton(activity, "3");
		btn4 = createNumberButton(activity, "4");
		btn5 = createNumberButton(activity, "5");
		btn6 = createNumberButton(activity, "6");
		btn7 = createNumberButton(activity, "7");
		btn8 = createNumberButton(activity, "8");
		btn9 = createNumberButton(activity, "9");
		btn0 = createNumberButton(activity, "0");

		r1.addView(btn1, celllp);
		r1.addView(btn2, celllp);
		r1.addView(btn3, celllp);
		r2.addView(btn4, celllp);
		r2.addView(btn5, celllp);
		r2.addView(btn6, celllp);
		r3.addView(btn7, celllp);
		r3.addView(btn8, celllp);
		r3.addView(btn9, celllp);

		LinearLayout zeroClear = new LinearLayout(activity);
		zeroClear.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		btnParam.setMargins(5, 5, 5, 5);

		zeroClear.addView(btn0, btnParam);
		// The vertical stack puts 0 above Clear in the middle column of the last row, with Cancel
		// on its left and Confirm on its right.
		zeroClear.addView(btnClear, btnParam);

		TableRow.LayoutParams zeroClearParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		zeroClearParam.setMargins(0, 0, 0, 0);
		r4.addView(btnCancel, celllp);
		r4.addView(zeroClear, zeroClearParam);
		r4.addView(btnConfirm, celllp);

		cellLayout.addView(r1);
		cellLayout.addView(r2);
		cellLayout.addView(r3);
		cellLayout.addView(r4);
		linearLayout.addView(cellLayout);
	}

	// Converte milímetros em pixels (96 dpi)
	protected int convertMMToPixel(final int length){
		// 3.7795275591 is 96 divided by 25.4, the pixels per millimetre at 96 dpi. For example, 10
		// mm gives 37 px after truncation.
		return  (int)(length*3.7795275591);
	}

	protected void drawNumberKeysForAccessibility(LinearLayout linearLayout) {
		drawNumberKeys(linearLayout);
	}
	
	/**
	 * Synchronized with showText so the four display fields are read as one consistent set. Each
	 * part is added only if non-empty, and each gets its own alignment span over just its own
	 * characters.
	 */
	private synchronized Spannable alignedText() {
		SpannableStringBuilder text = new SpannableStringBuilder();

		if (displayText.length() > 0) {
			text.append(displayText);
			text.setSpan(new AlignmentSpan.Standard(displayTextAlign), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if ((displayEntry != null) && (displayEntry.length() > 0)) {
			int oldLength = text.length();
			
			text.append(displayEntry);
			text.setSpan(new AlignmentSpan.Standard(displayEntryAlign), oldLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return text;
	}
	
	public void showText(String text) {
		showText(text, Alignment.ALIGN_NORMAL);
	}

	public synchronized void showText(String text, Alignment alignment) {
		showText(text, alignment, null, Alignment.ALIGN_NORMAL);
	}

	public synchronized void showText(String text, Alignment alignment, String entry, Alignment entryAlignment) {
		// text must not be null, since replace is called on it. Carriage returns become line
		// feeds, so "A\rB" shows on two lines. entry may be null, and alignedText then skips it.
		displayText = text.replace('\r', '\n');
		displayTextAlign = alignment;
		displayEntry = entry;
		displayEntryAlign = entryAlignment;

		final Spannable alignedText = alignedText();

		if (ppMessageHandler != null) {
			ppMessageHandler.logCardholderMessage(alignedText);
		}

		// The fields are always updated, but the view is touched only once it exists, and only on
		// the UI thread. Before that, createDisplay picks up the stored text.
		if (pinpadCreated) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					display.setText(alignedText);
				}
			});
		}
	}
	
	private boolean enabled = true;
	
	public void setPinpadEnabled(boolean enabled) {
		this.enabled = enabled;

		// The runnable reads the enabled field when it runs, so if several calls queue up, the
		// latest value wins.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pinpadCreated) {
					if (!PPFragment.this.enabled) {
						int alphaColor = Color.argb(0xFF, 0x50, 0x50, 0x50);
						// ADD with a grey of 0x50 per channel lightens each key's background to
						// mark it disabled, and clearColorFilter restores it.
						btnCancel.getBackground().setColorFilter(alphaColor, PorterDuff.Mode.ADD);
						btnClear.getBackground().setColorFilter(alphaColor, PorterDuff.Mode.ADD);
						btnConfirm.getBackground().setColorFilter(alphaColor, PorterDuff.Mode.ADD);
					} else {
						btnCancel.getBackground().clearColorFilter();
						btnClear.getBackground().clearColorFilter();
						btnConfirm.getBackground().clearColorFilter();
					}

					btnCancel.setEnabled(PPFragment.this.enabled);
					btnClear.setEnabled(PPFragment.this.enabled);
					btnConfirm.setEnabled(PPFragment.this.enabled);

					// F2 to F4 and the number buttons exist only when those groups were built, so
					// each group is guarded by the flag used to build it.
					if (showFuncKeys) {
						btnF1.setEnabled(PPFragment.this.enabled);
						btnF2.setEnabled(PPFragment.this.enabled);
						btnF3.setEnabled(PPFragment.this.enabled);
						btnF4.setEnabled(PPFragment.this.enabled);
					}

					if (showNumberKeys) {
						btn0.setEnabled(PPFragment.this.enabled);
						btn1.setEnabled(PPFragment.this.enabled);
						btn2.setEnabled(PPFragment.this.enabled);
						btn3.setEnabled(PPFragment.this.enabled);
						btn4.setEnabled(PPFragment.this.enabled);
						btn5.setEnabled(PPFragment.this.enabled);
						btn6.setEnabled(PPFragment.this.enabled);
						btn7.setEnabled(PPFragment.this.enabled);
						btn8.setEnabled(PPFragment.this.enabled);
						btn9.setEnabled(PPFragment.this.enabled);
					}
				}
			}
		});
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	    // Resizes the dialog to the activity's decor view, only when number keys are shown. For
	    // example, with a 1920 px high decor and a visible frame starting at 48, the dialog gets
	    // 1872 px of height. Accessibility on STANDARD keeps the full height.
	    if (showNumberKeys) {
		    Dialog dialog = getDialog();
	    	if (dialog != null) {
		        Rect rect = new Rect();
		        View view = getActivity().getWindow().getDecorView();
		        view.getWindowVisibleDisplayFrame(rect);

		        int height = view.getHeight();
		        int width = view.getWidth();

		        if (visualAccessibility && displayType != DisplayType.MICRO_DISPLAY && displayType != DisplayType.MINI_DISPLAY && displayType != DisplayType.ALTERNATIVE_DISPLAY) {
		            dialog.getWindow().setLayout(width, height);
		        } else {
		            dialog.getWindow().setLayout(width, height - rect.top);
		        }
	    	}
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs however the dialog closes. It clears the shared flag and the key-group flags and
		// sets the key code to 13, the same code Cancel sends, so a polling caller sees the
		// dismiss.
		synchronized (this) {
			pinpadVisible = false;
			showFuncKeys = false;
			showNumberKeys = false;
			getKeyResult = 13;
			Log.d("!!!RPLDBGTST!!!", "PPFragment onDismiss");
		}
	}
	
	private int menuSelectedItem = -1;
	private int menuStatus = -1;
	
	public void execMenu(String title, String[] menuOptions) {
		menuSelectedItem = -1;
		menuStatus = -1;
		// The mapping from the dialog's result is: an index of zero or more gives status 0 with
		// that index, -1 gives 13, and -2 gives 12. Any other negative value leaves both at -1.
		int selectedItem = PinpadDialog.execMenu(activity, title, menuOptions);
		if (selectedItem >= 0) {
			menuSelectedItem = selectedItem;
			menuStatus = 0;
		} else if (selectedItem == -1) {
			menuStatus = 13;
		} else if (selectedItem == -2) {
			menuStatus = 12;
		}
	}
	
	public int getMenuSelectedItem() {
		return menuSelectedItem;
	}

	public int getMenuStatus() {
		return menuStatus;
	}

	/**
	 * Static, so it changes the flag shared by every instance, including the one showPinpad waits
	 * on.
	 */
	public static void setPinpadVisible(boolean visible) {
		pinpadVisible = visible;
	}

	public static boolean getPinpadVisible() {
		return pinpadVisible;
	}

	public PPFragment getThis() {
		return This;
	}

	public void setThis(final PPFragment that) {
		This = that;
	}

	public void setIsGpos(boolean isGpos) {
		this.isGpos = isGpos;
	}

	public int convertDpToPx(Context context, float dp) {
		// Converts dp to pixels with the context's density and rounds to the nearest pixel. For
		// example, 48 dp at density 2.0 gives 96 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
