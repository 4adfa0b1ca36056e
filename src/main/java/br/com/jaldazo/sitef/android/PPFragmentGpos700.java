/*
 * Shows a payment pinpad screen on the device's own display by acting as the display-callback
 * target of a PPComp instance. PPComp calls Clear, Text, MenuStart and MenuShow, and the fragment
 * turns them into inherited showText, execMenu and keypad-state calls. Setup order matters:
 * newInstance runs init, which registers the callbacks. onCreateView then adds a layout listener,
 * and on every layout pass setKbd hands the on-screen buttons to PPComp and wakes a thread waiting
 * on the shared ppFragment monitor. The two private drawing methods build the larger or the
 * compact accessibility keypad, chosen by displayType.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import br.com.gertec.ppcomp.IPPCompDSPCallbacks;
import br.com.gertec.ppcomp.PPComp;
import br.com.gertec.ppcomp.PPCompException;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class PPFragmentGpos700 extends PPFragment implements IPPCompDSPCallbacks {

    private static final String TAG = "PPFragmentGpos700";

    /**
     * Library handle that receives the keypad buttons in setKbd and sends display callbacks back
     * to this object.
     */
    private PPComp ppComp;

    private PPFragmentGpos700 _this;

    /**
     * Title saved by MenuStart and read by the next MenuShow, so MenuShow relies on MenuStart
     * having been called first for the same menu.
     */
    private String mMenuTitle;

    /**
     * Object returned by super.getThis(); setKbd synchronizes and calls notify on it, so any
     * thread waiting for the pinpad must wait on this same instance.
     */
    PPFragment ppFragment;

    /**
     * Factory that builds the fragment and fully initializes it before returning; a
     * PPCompException raised while registering callbacks in init propagates to the caller and no
     * fragment is returned.
     */
    public static PPFragmentGpos700 newInstance(Activity act, PPComp ppCompIn, PPMessageHandler messageHandler,
                                                boolean showFullScreen) throws PPCompException {
        PPFragmentGpos700 fragment = new PPFragmentGpos700();
        fragment.init(act, ppCompIn, messageHandler,
                showFullScreen);

        return fragment;

    }

    /**
     * Runs base initialization first, then stores the PPComp handle and marks the fragment as
     * GPOS. Callback registration comes last so that any callback PPComp delivers finds ppComp and
     * ppFragment already set.
     */
    private void init(Activity act, PPComp ppCompIn, PPMessageHandler messageHandler,
                      boolean showFullScreen) throws PPCompException {

        super.init(act, messageHandler, showFullScreen);

        _this = this;

        ppComp = ppCompIn;
        ppFragment = super.getThis();

        ppFragment.setIsGpos(true);

        ppComp.PP_SetDspCallbacks(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With accessibility on and a standard display, the fragment is restyled as a frameless
        // fullscreen Holo dialog; setStyle only takes effect if called before the dialog is
        // created, which is why it sits in onCreate.
        if (visualAccessibility == true && displayType == DisplayType.STANDARD_DISPLAY) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        }
    }


    /**
     * Gives PPComp the ten digit buttons, cancel, confirm, clear and the activity, so PPComp uses
     * the current button views. It then flags the pinpad as visible and signals a waiter.
     */
    private void setKbd() {
        Log.d(TAG, "PP_SetKbd ppcomp:" + ppComp +
                " btn1:" + btn1 + " activity:" + activity);
        ppComp.PP_SetKbd(btn1, btn2, btn3, btn4,
                btn5, btn6, btn7, btn8,
                btn9, btn0, btnCancel,
                btnConfirm, btnClear, activity);

        Log.d(TAG, "PP_SetKbd pronto");

        // notify must be called while holding the monitor of the object it is called on, otherwise
        // Java throws IllegalMonitorStateException; setting the visible flag inside the same block
        // means a woken waiter sees it already true.
        synchronized (ppFragment) {
            PPFragment.setPinpadVisible(true);
            Log.d(TAG, "Pinpad Visivel");
            // Wakes only one thread waiting on ppFragment, if any; with no waiter the signal is
            // lost, so a waiter should check isPinpadVisible before waiting.
            ppFragment.notify();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // setKbd runs on every layout change, not once, so PPComp is handed the buttons again
        // after each relayout, for example when the view is first measured.
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                Log.d(TAG, "onLayoutChange - chama PP_SetKbd");
                setKbd();


            }
        });

        // make buttons touch better ...
        btn0.setPadding(24, 20, 24, 20);
        // Padding is in pixels, 24 left and right and 20 top and bottom, applied the same way to
        // all thirteen keys; the buttons must already exist once super.onCreateView returns or
        // these calls throw NullPointerException.
        btn1.setPadding(24, 20, 24, 20);
        btn2.setPadding(24, 20, 24, 20);
        btn3.setPadding(24, 20, 24, 20);
        btn4.setPadding(24, 20, 24, 20);
        btn5.setPadding(24, 20, 24, 20);
        btn6.setPadding(24, 20, 24, 20);
        btn7.setPadding(24, 20, 24, 20);
        btn8.setPadding(24, 20, 24, 20);
        btn9.setPadding(24, 20, 24, 20);
        btnCancel.setPadding(24, 20, 24, 20);
        btnClear.setPadding(24, 20, 24, 20);
        btnConfirm.setPadding(24, 20, 24, 20);

        return v;
    }

    @Override
    public void Clear() {
        // PPComp's clear request is shown as an empty text rather than by hiding the text view.
        Log.d(TAG, "Clear() callback invoked.");

        showText("");
    }

    /**
     * Maps PPComp's main-text alignment flag to an Android layout alignment: left to ALIGN_NORMAL,
     * center to ALIGN_CENTER, right to ALIGN_OPPOSITE, and any other value falls back to
     * ALIGN_NORMAL.
     */
    private Layout.Alignment textAlignment(long alignment) {
        if (alignment == Gpos700Compat.DSP_F_LEFT)
            return Layout.Alignment.ALIGN_NORMAL;
        if (alignment == Gpos700Compat.DSP_F_CENTER)
            return Layout.Alignment.ALIGN_CENTER;
        if (alignment == Gpos700Compat.DSP_F_RIGHT)
            return Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_NORMAL;

    }

    /**
     * Same mapping as textAlignment but compares against the data-entry alignment constants, for
     * the second text of a data-entry screen.
     */
    private Layout.Alignment textDeAlignment(long alignment) {
        if (alignment == Gpos700Compat.DSP_F_DE_LEFT)
            return Layout.Alignment.ALIGN_NORMAL;
        if (alignment == Gpos700Compat.DSP_F_DE_CENTER)
            return Layout.Alignment.ALIGN_CENTER;
        if (alignment == Gpos700Compat.DSP_F_DE_RIGHT)
            return Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_NORMAL;

    }

    /**
     * Decodes lFlags into fields by masking: the display style picks the branch, the alignment
     * fields feed showText, and the text type decides which notification goes to the message
     * handler.
     */
    @Override
    public void Text(long lFlags, String sText1, String sText2) {
        Log.d(TAG, "Text() callback invoked.");

        long style, icon, align, dealign, type;
        // The style values tested below are 0x0, 0x100 and 0x200; any other value falls through to
        // the image branch, which only logs.
        style = lFlags & 0x0f00L;
        icon = lFlags & Gpos700Compat.DSP_F_ICONMASK;
        align = lFlags & Gpos700Compat.DSP_F_ALIGNMASK;
        dealign = lFlags & Gpos700Compat.DSP_F_DE_ALIGNMASK;
        type = lFlags & Gpos700Compat.DSP_F_TXTNMASK;

        Log.d(TAG, String
                .format("\tlFlags=%08x (ic:%02x bhav:%03x al:%04x deal:%04x t:%05x)",
                        lFlags, icon, style, align, dealign, type));
        Log.d(TAG, "\tsText1=" + (sText1 != null ? "[" + sText1 + "]" : "null"));
        Log.d(TAG, "\tsText2=" + (sText2 != null ? "[" + sText2 + "]" : "null"));

        if (style == 0x0) { // DSP_F_FREETXT
            Log.d(TAG, "\tDSP_F_FREETXT");

            // Free text is always shown first, then the type may add a message-handler notice or
            // change the keypad.
            showText(sText1, textAlignment(align));

            if ((type == Gpos700Compat.DSP_F_TXTBLKPASS) || (type == Gpos700Compat.DSP_F_TXTBLKCARD)
                    || (type == Gpos700Compat.DSP_F_TXTSELECTED) || (type == Gpos700Compat.DSP_F_TXTPROCESSING)) {
                ppMessageHandler.handleNotifyMessage(sText1);
            } else if (type == Gpos700Compat.DSP_F_TXTINVPASS) {
                // Integer.parseInt throws NumberFormatException when sText2 is null or not a
                // decimal integer, and that exception leaves the callback. Examples: "1" gives
                // "SENHA INCORRETA (1 TENTATIVA)" and "3" gives "SENHA INCORRETA (3 TENTATIVAS)".
                int intentos = Integer.parseInt(sText2);
                String ErrorFinal = "";

                if (intentos == 1)
                    ErrorFinal = "(1 TENTATIVA)";
                else
                    ErrorFinal = "(" + String.format("%d TENTATIVAS", intentos)
                            + ")";
                ppMessageHandler.handleNotifyMessage(
                        "SENHA INCORRETA " + ErrorFinal);
            } else if (type == Gpos700Compat.DSP_F_TXTNEXTBLK) {
                // Warns of the last try and switches the keypad to numeric-only.
                ppMessageHandler.handleNotifyLastTryMessage();
                showPinpadNumericOnly();
            }

            // After an invalid or blocked password or a blocked card, a visible keypad is disabled
            // for three seconds and then enabled again; nothing happens if the keypad is not
            // visible.
            if ((type == Gpos700Compat.DSP_F_TXTINVPASS) || (type == Gpos700Compat.DSP_F_TXTBLKPASS)
                    || (type == Gpos700Compat.DSP_F_TXTBLKCARD)) {
                if (isPinpadVisible() == true) {
                    setPinpadEnabled(false);
                    try {
                        // This sleep blocks the thread that delivered the callback for 3000 ms. An
                        // interrupt is swallowed and the keypad is still re-enabled, because
                        // setPinpadEnabled(true) runs after the catch either way.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    setPinpadEnabled(true);
                }
            }

        } else if (style == 0x100) { // DSP_F_TXT2X16
            Log.d(TAG, "\tDSP_F_TXT2X16");

            // Two lines of 16: shorter text is shown as it is; text of 32 or more characters is
            // cut into chars 0 to 15 and 16 to 31, and anything beyond 32 is dropped. For 40
            // characters, the last 8 are lost. A null sText1 throws NullPointerException here.
            if (sText1.length() < 32) {
                showText(sText1);
            } else {
                showText(sText1.substring(0, 16) + "\n"
                        + sText1.substring(16, 32));
            }

        } else if (style == 0x200) { // DSP_F_DATAENTRY
            Log.d(TAG, "\tDSP_F_DATAENTRY");

            // Data entry shows the numeric keypad, then sText1 followed by a newline with the main
            // alignment, and sText2 with the data-entry alignment.
            showPinpadNumericOnly();
            showText(sText1 + "\n", textAlignment(align), sText2,
                    textDeAlignment(dealign));

        } else {
            Log.d(TAG, "\tDSP_F_SHOWIMAGE (not implemented)");
        }

        Log.d(TAG, "Text() return.");
    }

    @Override
    public int MenuStart(String sTitle, AtomicLong lFlags) {
        Log.d(TAG, "MenuStart() callback invoked.");
        Log.d(TAG, "sTitle=" + sTitle);

        // The flag value written into lFlags goes back to PPComp through the AtomicLong, and the
        // constant 100 is the return value; both are fixed whatever the title is.
        mMenuTitle = sTitle;
        lFlags.set(0x00400000);

        return 100;
    }

    @Override
    public int MenuShow(long lFlags, List<String> saOpts, int iOptSel) {
        Log.d(TAG, "MenuShow() callback invoked.");
        Log.d(TAG, String.format("lFlags=%08x", lFlags));
        Log.d(TAG, "saOpts=");
        for (String s : saOpts) {
            Log.d(TAG, "\t" + s);
        }
        Log.d(TAG, "iOptSel=" + iOptSel);


        // The option list is copied to an array for execMenu; lFlags and iOptSel are only logged
        // and do not affect what is shown or pre-selected.
        execMenu(mMenuTitle, saOpts.toArray(new String[saOpts.size()]));

        // The item read from getMenuSelectedItem after execMenu is returned to PPComp as the
        // chosen option.
        return getMenuSelectedItem();
    }

    @Override
    protected void drawNumberKeysForAccessibility(LinearLayout llMain) {

        // Any display type other than STANDARD_DISPLAY gets the compact keypad; the standard
        // display gets the larger layout.
        if (displayType != DisplayType.STANDARD_DISPLAY) {
            drawNumberKeysAccessibilityMini(llMain);
        } else {
            drawNumberKeysAccessibility(llMain);
        }
    }

    /**
     * Builds a horizontal strip with a digit table on the left and a column of cancel, clear and
     * confirm on the right, then adds it to llMain. The digit fields btn0 to btn9 are replaced
     * with new buttons, so setKbd must run again afterwards to hand PPComp the new views.
     */
    private void drawNumberKeysAccessibility(LinearLayout llMain) {

        LinearLayout llButtons = new LinearLayout(activity);
        LinearLayout.LayoutParams llButtonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        llButtons.setLayoutParams(llButtonsParams);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        // All padding and margin values here are raw pixels; 370 px pushes the keypad down below
        // the text area.
        llButtons.setPadding(0, 370, 0, 0);

        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TableRow row1 = new TableRow(activity);
        row1.setLayoutParams(rowLayoutParams);
        TableRow row2 = new TableRow(activity);
        row2.setLayoutParams(rowLayoutParams);
        TableRow row3 = new TableRow(activity);
        row3.setLayoutParams(rowLayoutParams);
        TableRow row4 = new TableRow(activity);
        row4.setLayoutParams(rowLayoutParams);
        // Only row4 is centered, so the single 0 key sits in the middle of its row.
        row4.setGravity(Gravity.CENTER_HORIZONTAL);

        // Each of these parameter objects is passed to several addView calls, so the buttons in
        // one row share one instance.
        TableRow.LayoutParams buttonParams1 = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        int margin1 = 14;
        buttonParams1.setMargins(5, 0, 5, margin1);

        TableRow.LayoutParams buttonParams2 = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        int margin2 = 14;
        buttonParams2.setMargins(5, 0, 5, margin2);

        TableRow.LayoutParams buttonParams3 = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin3 = 14;
        buttonParams3.setMargins(0, margin3, 0, margin3);

        TableRow.LayoutParams buttonParams4 = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin4 = 14;
        buttonParams4.setMargins(5, margin4, 5, margin4);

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

        row1.addView(btn1, buttonParams1);
        row1.addView(btn2, buttonParams1);
        row1.addView(btn3, buttonParams1);

        row2.addView(btn4, buttonParams2);
        row2.addView(btn5, buttonParams2);
        row2.addView(btn6, buttonParams2);

        row3.addView(btn7, buttonParams4);
        row3.addView(btn8, buttonParams4);
        row3.addView(btn9, buttonParams4);

        row4.addView(btn0, buttonParams3);

        // The digit table has weight 1 and the control table weight 3, both with WRAP_CONTENT
        // width. Leftover width is therefore split one quarter to digits and three quarters to
        // controls.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        TableLayout tableNumbers = new TableLayout(activity);
        tableNumbers.setLayoutParams(linearParams);
        tableNumbers.setStretchAllColumns(true);
        tableNumbers.setPadding(0, 35, 0, 0);
        tableNumbers.addView(row1);
        tableNumbers.addView(row2);
        tableNumbers.addView(row3);
        tableNumbers.addView(row4);

        // Cancel, clear and confirm each get their own row, so they are stacked vertically.
        TableLayout.LayoutParams rowLayoutParams2 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        TableRow row5 = new TableRow(activity);
        row5.setLayoutParams(rowLayoutParams2);
        TableRow row6 = new TableRow(activity);
        row6.setLayoutParams(rowLayoutParams2);
        TableRow row7 = new TableRow(activity);
        row7.setLayoutParams(rowLayoutParams2);

        row5.addView(btnCancel, buttonParams4);
        row6.addView(btnClear, buttonParams4);
        row7.addView(btnConfirm, buttonParams4);

        float peso1 = 3;
        LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, peso1);
        TableLayout tableControls = new TableLayout(activity);
        tableControls.setLayoutParams(linearParams2);
        tableControls.setStretchAllColumns(true);
        tableControls.setPadding(0, 40, 0, 0);

        TableLayout.LayoutParams layoutParams1 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        tableControls.addView(row5, layoutParams1);
        TableLayout.LayoutParams layoutParams2 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        tableControls.addView(row6, layoutParams2);
        // Row weights 1, 1 and 8 give the confirm row eight tenths of the leftover height, so it
        // is much taller than cancel and clear.
        TableLayout.LayoutParams layoutParams3 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 8);
        tableControls.addView(row7, layoutParams3);

        llButtons.addView(tableNumbers);
        llButtons.addView(tableControls);

        // Reads back the params object the cancel button received from addView and clears all its
        // margins, including start and end.
        TableRow.LayoutParams cancelParams = (TableRow.LayoutParams) btnCancel.getLayoutParams();
        cancelParams.setMargins(0, 0, 0, 0);
        cancelParams.setMarginEnd(0);
        cancelParams.setMarginStart(0);

        llMain.addView(llButtons);

    }

    /**
     * Compact layout for non-standard displays: a four-column grid with three digits per row and
     * cancel, clear and confirm as the fourth column of rows one to three. The last row holds a
     * hidden placeholder and then 0, so 0 sits under the 8 key.
     */
    private void drawNumberKeysAccessibilityMini(LinearLayout llMain) {
        LinearLayout llButtons = new LinearLayout(activity);
        LinearLayout.LayoutParams llButtonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        llButtons.setLayoutParams(llButtonsParams);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Pixel padding of 10 at the sides and 140 at the top places the grid below the text area
        // on small screens.
        llButtons.setPadding(10, 140, 10, 0);

        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TableRow row1 = new TableRow(activity);
        row1.setLayoutParams(rowLayoutParams);
        TableRow row2 = new TableRow(activity);
        row2.setLayoutParams(rowLayoutParams);
        TableRow row3 = new TableRow(activity);
        row3.setLayoutParams(rowLayoutParams);
        TableRow row4 = new TableRow(activity);
        row4.setLayoutParams(rowLayoutParams);

        TableRow.LayoutParams buttonParamsPadrao = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margemPadrao = 0;
        buttonParamsPadrao.setMargins(margemPadrao, margemPadrao, margemPadrao, margemPadrao);

        TableRow.LayoutParams buttonParamsControle = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The control buttons get a left margin of 2 mm, turned into pixels by convertMMToPixel,
        // to separate them from the digit columns; other margins stay 0.
        int mrgCancelar = convertMMToPixel(2);
        buttonParamsControle.setMargins(mrgCancelar, margemPadrao, margemPadrao, margemPadrao);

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
        Button btnNulo = createNumberButton(activity, "");
        // INVISIBLE still takes up space in the row, unlike GONE, which is what keeps 0 in the
        // middle column.
        btnNulo.setVisibility(View.INVISIBLE);

        row1.addView(btn1, buttonParamsPadrao);
        row1.addView(btn2, buttonParamsPadrao);
        row1.addView(btn3, buttonParamsPadrao);
        row1.addView(btnCancel, buttonParamsControle); // cancelar

        row2.addView(btn4, buttonParamsPadrao);
        row2.addView(btn5, buttonParamsPadrao);
        row2.addView(btn6, buttonParamsPadrao);
        row2.addView(btnClear, buttonParamsControle); // limpar

        row3.addView(btn7, buttonParamsPadrao);
        row3.addView(btn8, buttonParamsPadrao);
        row3.addView(btn9, buttonParamsPadrao);
        row3.addView(btnConfirm, buttonParamsControle); // confirmar

        row4.addView(btnNulo, buttonParamsPadrao);
        row4.addView(btn0, buttonParamsPadrao);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // With all columns stretched, the four columns share the table width equally.
        TableLayout tableNumbers = new TableLayout(activity);
        tableNumbers.setLayoutParams(linearParams);
        tableNumbers.setStretchAllColumns(true);
        tableNumbers.setPadding(0, 0, 0, 0);
        tableNumbers.addView(row1);
        tableNumbers.addView(row2);
        tableNumbers.addView(row3);
        tableNumbers.addView(row4);

        TableLayout.LayoutParams rowLayoutParams2 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        TableRow row5 = new TableRow(activity);
        row5.setLayoutParams(rowLayoutParams2);
        TableRow row6 = new TableRow(activity);
        row6.setLayoutParams(rowLayoutParams2);
        TableRow row7 = new TableRow(activity);
        row7.setLayoutParams(rowLayoutParams2);

        float peso1 = 5;
        LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, peso1);
        TableLayout tableControls = new TableLayout(activity);
        tableControls.setLayoutParams(linearParams2);
        tableControls.setStretchAllColumns(true);
        tableControls.setPadding(0, 0, 0, 0);

        TableLayout.LayoutParams layoutParams1 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
        tableControls.addView(row5, layoutParams1);
        TableLayout.LayoutParams layoutParams2 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
        tableControls.addView(row6, layoutParams2);
        TableLayout.LayoutParams layoutParams3 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
        tableControls.addView(row7, layoutParams3);

        // Only the digit table is added here; cancel, clear and confirm already sit inside it as
        // its fourth column.
        llButtons.addView(tableNumbers);

        llMain.addView(llButtons);

    }

}
