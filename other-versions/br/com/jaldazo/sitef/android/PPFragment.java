/*
 * Shows a pinpad dialog pinned to the top of the host activity, with a text display, optional
 * function keys F1–F4, an optional numeric keypad, and cancel, clear and confirm buttons. A worker
 * thread calls showPinpad, which blocks until the dialog's show listener raises the shared static
 * visibility flag and notifies. Button clicks and dismissal write a key code into a volatile field
 * that getKey reads, so input is polled rather than delivered by callback. showText may be called
 * before the view exists: text and alignment are kept in fields and turned into a span-aligned
 * string when the view is built or the text changes. Menus are handed to PinpadDialog.execMenu and
 * their outcome is stored as a selected index plus a status code.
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
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PPFragment extends DialogFragment{

	private static final String LOGTAG = "PPFragment";

	// ------------------------------------------------------//
	// View elements //
	// ------------------------------------------------------//

	// DISPLAY
	static final int DISPLAY_HEIGHT         = 322;
	/**
	 * Display sizes are raw pixel values. The _MINI variants are chosen when checkIsMini finds a
	 * screen height of at most 800 pixels.
	 */
	static final int DISPLAY_HEIGHT_MINI    = 222;
	static final int DISPLAY_WIDTH          = 600;

	static final int DISPLAY_MARGIN         = 30;
	static final int DISPLAY_MARGIN_MINI    = 10;

	/**
	 * Font sizes are divided by the screen density before setTextSize in dip, so they end up as
	 * that many physical pixels. For example, 60 at density 2.0 becomes 30 dip, which is drawn as
	 * 60 px.
	 */
	static final float DISPLAY_FONTSIZE      = 60.0f;
	static final float DISPLAY_FONTSIZE_MINI = 40.0f;
	private TextView display;
	/**
	 * Display state is kept here so showText can run before onCreateView. alignedText rebuilds the
	 * shown string from these four fields.
	 */
	private String  displayText = "";
	private Layout.Alignment displayTextAlign  = Layout.Alignment.ALIGN_NORMAL;
	private String  displayEntry = "";
	private Layout.Alignment displayEntryAlign = Layout.Alignment.ALIGN_NORMAL;

	// BUTTONS
	static final float BUTTON_FONTSIZE_CANCEL  = 53.0f;
	static final float BUTTON_FONTSIZE_CLEAR   = 63.0f;
	static final float BUTTON_FONTSIZE_CONFIRM = 60.0f;
	static final float BUTTON_FONTSIZE_NUMBER  = 60.0f;
	static final float BUTTON_FONTSIZE_CANCEL_MINI   = 40.0f;
	static final float BUTTON_FONTSIZE_CLEAR_MINI    = 40.0f;
	static final float BUTTON_FONTSIZE_CONFIRM_MINI  = 43.0f;
	static final float BUTTON_FONTSIZE_NUMBER_MINI   = 35.0f;
    static final float BUTTON_FONTSIZE_ACCESSIBILITY_MINI = 30.0f;

	// Numbers
	protected Button btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9;

	// Functions
	protected Button btnF1,btnF2,btnF3,btnF4;

	// Controls
	protected Button btnCancel,btnClear,btnConfirm;

    // PPMessage support
    protected Activity activity;
    /**
     * Receives every displayed message through logCardholderMessage when non-null.
     */
    PPMessageHandler ppMessageHandler;

    // Accessibility flag
    protected boolean visualAccessibility;
    /**
     * Monitor that the onShow listener locks and notifies. It points to this fragment unless
     * setThis replaces it, and showPinpad waits on this fragment.
     */
    private   PPFragment This;
    protected boolean isMini;

    /**
     * When true, the onShow listener neither raises pinpadVisible nor notifies the waiting thread.
     */
    private boolean isGpos = false;

    /**
     * Built anew on each onCreateView and returned as the dialog content.
     */
    private LinearLayout rootLayout;


    public View getRootLayout(){
        return rootLayout;
    }
	/**
     * Create a new PPFragment using the provided parameters.
     *
     * @return A new instance of fragment PPFragment.
     */
    public static PPFragment newInstance(final Activity activity, final PPMessageHandler ppMessageHandler, final boolean visualAccessibility) {
		final PPFragment ppFragment = new PPFragment();
		ppFragment.init(activity, ppMessageHandler, visualAccessibility);
		return ppFragment;        
    }

    /**
     * newInstance must call this before the fragment is shown. onCreate, onCreateView and
     * showPinpad all dereference activity.
     */
    protected void init(final Activity activity, final PPMessageHandler ppMessageHandler, final boolean visualAccessibility) {
        this.activity          = activity;
        this.ppMessageHandler  = ppMessageHandler;
        this.visualAccessibility = visualAccessibility;
    }

    public PPFragment() {
        super();
        This = this;
    }

    /**
     * Reads the default display's pixel height, not dp. For example, a 720-pixel-high screen gives
     * true and a 1080-pixel one gives false.
     */
    private Boolean checkIsMini() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        return (height <= 800);
    }

    /**
     * Converts a pixel amount to dip by dividing by density. At density 1.5, 60 becomes 40.
     */
    public static float dpiIndependentDip(float px, DisplayMetrics displayMetrics) {
        return px / displayMetrics.density;
    }

    // Shows/Hides the pinpad
    //
    private           boolean pinpadCreated        = false;    // Pinpad already created?
    /**
     * Static, so one flag is shared by every instance. showPinpad and hidePinpad rely on it as the
     * single visibility state.
     */
    private           static boolean pinpadVisible = false;    // Pinpad visible?
    private           boolean showNumberKeys       = false;    // true -> create pinpad with number keys
    private           boolean showFuncKeys         = false;    // true -> create pinpad with func keys

    // Returns the result of GetKey()
    //
    private volatile int getKeyResult = 10; // result de getKey

    // Returns the value of Keys creation
    public boolean getShowNumberKeys() {
        return showNumberKeys;
    }

    // create the PinPad for text and control buttons
    //
    public void showPinpadDisplayOnly() {
        // With both flags false, onCreateView adds only the display to the layout; the control
        // buttons are created but not attached.
        showPinpad(false, false);
    }

    // create the PinPad for text and control buttons + functions keys
    //
    public void showPinpadFuncOnly() {
        showPinpad(true, false);
    }

    // create the PinPad for text, control buttons + numeric keys
    //
    public void showPinpadNumericOnly() {
        showPinpad(false, true);
    }

    // create the PinPad whith all buttons
    //
    public void showPinpad() {
        showPinpad(true, true);
    }

    // create the PinPad and wait until it is shown
    //
    public synchronized void showPinpad(final boolean createFuncKeys, final boolean createNumberKeys) {
        // A second call while the dialog is up is a no-op, so the key flags of the visible dialog
        // are kept.
        if (pinpadVisible) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();

        // A previously created instance is removed before show() adds it again under the same tag.
        if (pinpadCreated) {
            fragmentManager.beginTransaction().remove(this).commit();
            pinpadCreated = false;
        }

        // These flags must be set before show(), because onCreateView reads them to decide which
        // rows to build.
        showNumberKeys = createNumberKeys;
        showFuncKeys   = createFuncKeys;

        getKeyResult = 1;


        // show() only commits a transaction, and onShow fires later on the UI thread. Callers must
        // therefore be off the UI thread, or the wait below would block the thread that has to run
        // onShow.
        this.show(fragmentManager, "Pinpad");

        // wait() releases this monitor so the onShow listener can enter it. The loop re-checks the
        // flag after spurious or interrupted wakeups, and interruption is swallowed.
        while (!pinpadVisible) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    public boolean isPinpadVisible() {
        return pinpadVisible;
    }

    /**
     * Returns the last code written: 1 right after showPinpad, a button's key code after a click,
     * or 13 after dismissal.
     */
    public int getKey() {
		return getKeyResult;
	}

    // Hide the PinPad
    //
    public synchronized void hidePinpad() {
        if (!pinpadVisible) {
            return;
        }

        // The flag is cleared before dismiss(), so a racing showPinpad sees the pinpad as hidden.
        // onDismiss clears it again.
        pinpadVisible = false;

        dismiss();
    }

    // create a Button with the given text and font
    //
    private Button createButton(Context context, String keyText, float fontSize, int fontStyle) {
        Button btn = new Button(context);
        // Both setters are used: View.setMinimumHeight sets the view minimum and
        // TextView.setMinHeight the text minimum, each at 48 dp converted to pixels.
        btn.setMinimumHeight(convertDpToPx(48));
        btn.setMinimumWidth(convertDpToPx(48));
        btn.setMinHeight(convertDpToPx(48));
        btn.setMinWidth(convertDpToPx(48));
        btn.setText(keyText);
        btn.setTypeface(Typeface.MONOSPACE, fontStyle);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        fontSize = dpiIndependentDip(fontSize, metrics);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // The id comes from the label's hash, so two buttons with the same label get the same id.
        btn.setId(keyText.hashCode());
        return btn;
    }

    protected Button createNumberButton(Context context, String keyText) {
        // Digit buttons get no click listener here, so pressing a digit does not change
        // getKeyResult.
        float emPixelSize = isMini ? BUTTON_FONTSIZE_NUMBER_MINI : BUTTON_FONTSIZE_NUMBER;
        return createButton(context, keyText, emPixelSize, Typeface.BOLD);
    }

    private Button createFunctionButton(Context context, String keyText, float fontSize, int fontStyle, final int keyCode) {
        Button btn = createButton(context, keyText, fontSize, fontStyle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only store the code; nothing is dismissed or notified, and the reader
                // must poll getKey.
                getKeyResult = keyCode;
            }
        });
        return btn;
    }

    private Button createFunctionButton(Context context, String keyText, final int keyCode) {
        // Uses a font size of 50, which createButton divides by density like the other sizes.
        return createFunctionButton(context, keyText, 50, Typeface.NORMAL, keyCode); // Normal monospace
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Computed once per fragment creation, before onCreateView reads it for every size choice.
        isMini = checkIsMini();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// -------------------------------------------//
		// Create controls //
		// -------------------------------------------//
		rootLayout = new LinearLayout(activity);

		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// -------------------------------------------//
		// Create display //
		// -------------------------------------------//

		display = new TextView(activity);
        // Shows whatever showText stored before the view existed.
        display.setText(alignedText());
		display.setTypeface(Typeface.MONOSPACE);
		display.setPadding(10, 18, 10, 10);
		int height  = isMini ? DISPLAY_HEIGHT_MINI : DISPLAY_HEIGHT;
		// On mini screens the display spans the parent width; otherwise it is fixed at 600 px.
		int width  = isMini ? LinearLayout.LayoutParams.MATCH_PARENT : DISPLAY_WIDTH;
		float fontSize  = isMini ? DISPLAY_FONTSIZE_MINI : DISPLAY_FONTSIZE;
		int margin = isMini ? DISPLAY_MARGIN_MINI : DISPLAY_MARGIN;
		LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(width, height);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		fontSize = dpiIndependentDip(fontSize, metrics);
		display.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		l_params.setMargins(margin, 0, margin, 0);
		l_params.gravity = Gravity.CENTER;
		rootLayout.addView(display, l_params);

		// -------------------------------------------//
		// Create control buttons //
		// -------------------------------------------//

        float cancelButtonFontSize   = 0;
        float clearButtonFontSize    = 0;
        float confirmButtonFontSize  = 0;

        if (isMini) {
            // Accessibility shrinks the control button fonts only on mini screens; larger screens
            // always use the regular sizes.
            cancelButtonFontSize  = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CANCEL_MINI;
            clearButtonFontSize   = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CLEAR_MINI;
            confirmButtonFontSize = visualAccessibility ? BUTTON_FONTSIZE_ACCESSIBILITY_MINI : BUTTON_FONTSIZE_CONFIRM_MINI;
        } else {
            cancelButtonFontSize  = BUTTON_FONTSIZE_CANCEL;
            clearButtonFontSize   = BUTTON_FONTSIZE_CLEAR;
            confirmButtonFontSize = BUTTON_FONTSIZE_CONFIRM;
        }

        //*** dummy ***
        btnF1 = createFunctionButton(activity, "dummy", 4);

        // Cancel reports 13, the same code onDismiss sets. Clear reports 8 and confirm reports 0.
        btnCancel = createFunctionButton(activity, "\u2715", cancelButtonFontSize, Typeface.NORMAL, 13 );  // cross
        btnClear = createFunctionButton(activity, "\u25C1", clearButtonFontSize, Typeface.BOLD, 8);  // triangle
        btnConfirm = createFunctionButton(activity, "\u25EF", confirmButtonFontSize, Typeface.BOLD, 0);  // circle

        // Choose white or black text depending on the default text color
        int textColor = btnCancel.getCurrentTextColor();
        // Extracts the RGB channels of the theme's default text color. A sum above 381 counts as
        // light: for example, 128,128,128 sums to 384 and selects white, while 100,100,100 sums to
        // 300 and selects black.
        int r = (textColor >> 16) & 0xFF;
        int g = (textColor >> 8) & 0xFF;
        int b = textColor & 0xFF;
        if ( (r + g + b) > 381) { textColor = Color.argb(255,255,255,255); } // get lighter text color
        else textColor = Color.argb(255,0,0,0); // get darker text color

        btnCancel.setTextColor(textColor);
        btnCancel.setBackgroundColor(Color.argb(255, 255, 0, 0));
        btnClear.setTextColor(textColor);
        btnClear.setBackgroundColor(Color.argb(255, 240, 208, 0));
        btnConfirm.setTextColor(textColor);
        btnConfirm.setBackgroundColor(Color.argb(255, 0, 160, 0));

        // -------------------------------------------//
        // Create function buttons //
        // -------------------------------------------//
        if (showFuncKeys) {
            LinearLayout l_horizontalLayout2 = new LinearLayout(activity);
            l_horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
            // Width 0 with weight 1 gives each of the four function keys an equal quarter of the
            // row.
            LinearLayout.LayoutParams l_horParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);   // equal share of the row
            l_horParams.setMargins(5, 5, 5, 5);

            btnF1 = createFunctionButton(activity, "F1", 4);
            l_horizontalLayout2.addView(btnF1, l_horParams);

            btnF2 = createFunctionButton(activity, "F2", 5);
            l_horizontalLayout2.addView(btnF2, l_horParams);

            btnF3 = createFunctionButton(activity, "F3", 6);
            l_horizontalLayout2.addView(btnF3, l_horParams);

            btnF4 = createFunctionButton(activity, "F4", 7);
            l_horizontalLayout2.addView(btnF4, l_horParams);

            // Row heights are raw pixels: 120 for the function row and, below, 200 for the control
            // row.
            LinearLayout.LayoutParams l_funcRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10 * 12);
            l_funcRowParams.setMargins(10, 5, 10, 5);
            rootLayout.addView(l_horizontalLayout2,  l_funcRowParams);

            // Without a numeric keypad the control buttons get their own row here. With one,
            // drawNumberKeys places them in its fourth row instead.
            if ( !showNumberKeys ) {
                LinearLayout l_horizontalLayout3 = new LinearLayout(activity);
                l_horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);

                l_horizontalLayout3.addView(btnCancel, l_horParams);
                l_horizontalLayout3.addView(btnClear, l_horParams);
                l_horizontalLayout3.addView(btnConfirm, l_horParams);

                LinearLayout.LayoutParams l_controlRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10 * 20);
                l_controlRowParams.setMargins(10, 0, 10, 10);
                rootLayout.addView(l_horizontalLayout3,  l_controlRowParams);
            }
        }


        if (showNumberKeys) {
            if(visualAccessibility) {
                // Both branches build the same keypad by default. drawNumberKeysForAccessibility
                // is protected, so a subclass can override it.
                drawNumberKeysForAccessibility(rootLayout);
            } else {
                drawNumbers(rootLayout);            }

        }


		final Dialog dialog = getDialog();

		// The listener is the only place that raises pinpadVisible and wakes showPinpad. It
		// synchronizes on This because notify requires holding that monitor.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
			public void onShow(DialogInterface dialogInterface) {
                // In GPOS mode the visibility flag is not signalled here
                if (!isGpos) {
                    synchronized (This) {
                        pinpadVisible = true;
                        This.notify();
                    }
                }
			}
		});
		// Touches outside the dialog do not close it, so it closes only through hidePinpad or
		// another dismiss.
		dialog.setCanceledOnTouchOutside(false);

		final Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Anchors the dialog at the top and clears FLAG_DIM_BEHIND so the activity behind stays
		// undimmed.
		params.gravity = Gravity.TOP;
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);

		// Set only once the view exists. showText and setPinpadEnabled skip UI updates until then,
		// because display and the buttons are still unassigned.
		pinpadCreated = true;
		rootLayout.setBackgroundColor(Color.WHITE);
		display.setBackgroundColor(Color.WHITE);
        display.setTextColor(Color.BLACK);

		return rootLayout;
	}

	private void drawNumbers(LinearLayout rootLayout) {
        drawNumberKeys(rootLayout);
    }

    /**
     * Builds four table rows. The first three hold digits 1–9, and the fourth holds cancel, a
     * column with 0 above clear, and confirm. The fourth row's weight of 2 against 1 for the
     * others makes it about twice as tall.
     */
    private void drawNumberKeys(LinearLayout rootLayout) {
        TableLayout numericKeysLayout = new TableLayout(activity);
        numericKeysLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        numericKeysLayout.setStretchAllColumns(true);
        numericKeysLayout.setPadding(5, 0, 5, 10);

        TableLayout.LayoutParams numericKeysLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
        TableLayout.LayoutParams numericKeysLayoutParamsLast = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 2.0f);

        TableRow row1 = new TableRow(activity);
        row1.setLayoutParams(numericKeysLayoutParams);

        TableRow row2 = new TableRow(activity);
        row2.setLayoutParams(numericKeysLayoutParams);

        TableRow row3 = new TableRow(activity);
        row3.setLayoutParams(numericKeysLayoutParams);

        TableRow row4 = new TableRow(activity);
        row4.setLayoutParams(numericKeysLayoutParamsLast);
        TableRow.LayoutParams bSize = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        bSize.setMargins(5, 5, 5, 5);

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

        row1.addView(btn1, bSize);
        row1.addView(btn2, bSize);
        row1.addView(btn3, bSize);
        row2.addView(btn4, bSize);
        row2.addView(btn5, bSize);
        row2.addView(btn6, bSize);
        row3.addView(btn7, bSize);
        row3.addView(btn8, bSize);
        row3.addView(btn9, bSize);

        LinearLayout clearAndZeroLayout = new LinearLayout(activity);
        clearAndZeroLayout.setOrientation(LinearLayout.VERTICAL);

        // Both children of the vertical column have weight 1, so 0 and clear split its height
        // equally.
        LinearLayout.LayoutParams zeroSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);   // exactly half of the parent (1.0f of 50%)
        zeroSize.setMargins(5,5,5,5);

        clearAndZeroLayout.addView(btn0, zeroSize);
        clearAndZeroLayout.addView(btnClear, zeroSize);

        TableRow.LayoutParams refillButtonsSizeForFourthLine = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        // The column gets no margins because its two buttons carry their own 5 px margins from
        // zeroSize.
        refillButtonsSizeForFourthLine.setMargins(0, 0, 0, 0);
        row4.addView(btnCancel, bSize);
        row4.addView(clearAndZeroLayout, refillButtonsSizeForFourthLine);
        row4.addView(btnConfirm, bSize);

        numericKeysLayout.addView(row1);
        numericKeysLayout.addView(row2);
        numericKeysLayout.addView(row3);
        numericKeysLayout.addView(row4);

        rootLayout.addView(numericKeysLayout);

    }

    /**
     * Multiplies by the factor and truncates toward zero, so 10 mm gives 37.
     */
    protected int convertMMToPixel(int mm){
        return (int) (mm * 3.7795275591);
    }

    protected void drawNumberKeysForAccessibility(LinearLayout rootLayout){
        // default
        drawNumberKeys(rootLayout);
    }

    /**
     * Synchronized with showText, so the four fields are read as one consistent set. Each part
     * gets its own AlignmentSpan over its own range. An empty displayText adds nothing, and a null
     * or empty entry is skipped.
     */
    private synchronized Spannable alignedText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (displayText.length() > 0) {
            sb.append(displayText);
            sb.setSpan(new AlignmentSpan.Standard(displayTextAlign), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (displayEntry != null && displayEntry.length() > 0) {
            // The entry span starts where the text ended. For example, text "AB" and entry "12"
            // give spans over 0–2 and 2–4.
            int start = sb.length(); // new start in case text has some data
            sb.append(displayEntry);
            sb.setSpan(new AlignmentSpan.Standard(displayEntryAlign), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    // showText
    public void showText(String s){
        showText(s, Layout.Alignment.ALIGN_NORMAL);
    }

    // showText
    public synchronized void showText(String s, Layout.Alignment align){
        // Passing null for the entry drops any entry from an earlier call.
        showText(s, align, null, Layout.Alignment.ALIGN_NORMAL);

    }

    // showText
    public synchronized void showText(String s, Layout.Alignment align, String sEntry, Layout.Alignment alignEntry){
        // s must not be null. Carriage returns become newlines, so "A\rB" is shown on two lines.
        displayText = s.replace('\r', '\n');
        displayTextAlign = align;
        displayEntry = sEntry;
        displayEntryAlign = alignEntry;
        // The span is built on the calling thread and then handed to the UI thread, so the
        // Runnable does not read fields that a later call may change.
        final Spannable text = alignedText();
	    if (ppMessageHandler != null) {
		    ppMessageHandler.logCardholderMessage(text);
	    }

	    if(pinpadCreated){
            // TextView must be touched on the UI thread. Before the view exists the text is only
            // stored, and onCreateView picks it up.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    display.setText(text);
                }
            });
        }
    }

    private boolean enabled = true;
    /**
     * The field is written before posting, and the Runnable reads the latest value when it runs.
     * If two quick calls race, both Runnables apply the final state.
     */
    public void setPinpadEnabled(boolean enabled) {
        this.enabled = enabled;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pinpadCreated) {
                    if (!PPFragment.this.enabled) {
                        // PorterDuff ADD sums each channel and clamps at 255. Red 255,0,0 becomes
                        // 255,80,80, and green 0,160,0 becomes 80,240,80, which lightens the
                        // disabled buttons.
                        int color = Color.argb(255, 80,80, 80);
                        btnCancel.getBackground().setColorFilter( color, PorterDuff.Mode.ADD);
                        btnClear.getBackground().setColorFilter( color, PorterDuff.Mode.ADD);
                        btnConfirm.getBackground().setColorFilter( color, PorterDuff.Mode.ADD);
                    } else {
                        btnCancel.getBackground().clearColorFilter();
                        btnClear.getBackground().clearColorFilter();
                        btnConfirm.getBackground().clearColorFilter();
                    }

                    btnCancel.setEnabled(PPFragment.this.enabled);
                    btnClear.setEnabled(PPFragment.this.enabled);
                    btnConfirm.setEnabled(PPFragment.this.enabled);

                    // Function and digit buttons are touched only when their flags are set,
                    // because otherwise those fields may still be null or belong to an earlier
                    // layout.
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

        // Requested here because window features must be set before the dialog's content view is
        // installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Rect visibleRect;
        int w = -1;
        int h = -1;

        // Only the numeric-keypad layout is resized. The other layouts keep the dialog's default
        // size.
        if (showNumberKeys) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                visibleRect = new Rect();
                View root = getActivity().getWindow().getDecorView();
                root.getWindowVisibleDisplayFrame(visibleRect);
                w = root.getWidth();
                h = root.getHeight();

                // The status bar height is subtracted unless accessibility is on and the screen is
                // not mini. For example, with a decor height of 1920 and visibleRect.top of 72,
                // the dialog gets 1848.
                if (!visualAccessibility || isMini) h -= visibleRect.top; // subtract the status bar area
                dialog.getWindow().setLayout(w, h);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onDismiss(DialogInterface dialog) {
        // Resets both key flags and writes 13, the cancel button's code, so a thread polling
        // getKey sees dismissal like a cancel. Runs whether hidePinpad or something else closed
        // the dialog.
        synchronized (this) {
            pinpadVisible = false;
            showFuncKeys = false;
            showNumberKeys = false;
            getKeyResult = 13;
        }
	}

	// Menu result information
	private int menuSelectedItem = -1;
	private int menuStatus       = -1;

	public void execMenu(String menuName, final String[] menuEntries) {
		// Reset first so a result from an earlier menu never survives. Any return below -2 leaves
		// the status at -1.
		menuSelectedItem = -1;
		menuStatus       = -1;
        int pos;
        if (( pos = PinpadDialog.execMenu(activity, menuName, menuEntries)) >= 0) {
			menuSelectedItem = pos;
			menuStatus = 0;
        } else if (pos == -1) { // equivalent to cancel
			menuStatus = 13;
        } else if (pos == -2) { // equivalent to Time out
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
     * Writes the shared static flag directly without notifying, so it does not wake a thread
     * waiting in showPinpad.
     */
    public static void setPinpadVisible(boolean pinpadVisible) {
        PPFragment.pinpadVisible = pinpadVisible;
    }

    public static boolean getPinpadVisible() {
        return pinpadVisible;
    }

    public PPFragment getThis() {
        return This;
    }

    public void setThis(PPFragment v) {
        This = v;
    }

    public void setIsGpos(boolean isGpos) {
        this.isGpos = isGpos;
    }

    /**
     * Multiplies by density and rounds. For example, 48 dp at density 1.5 gives 72 px.
     */
    public int convertDpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }


}
