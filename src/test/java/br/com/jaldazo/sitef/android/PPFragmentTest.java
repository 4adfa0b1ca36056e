/*
 * Exercises PPFragment directly in an activity: the blocking show modes and hiding, the codes that
 * button presses and cancelling leave in getKey, text shown with alignment spans and passed to the
 * message handler, and the blocking menu. Calls that wait for the UI thread are started on another
 * thread with UiThreads.start and collected with await, while UiThreads.run executes UI work. The
 * handler keeps every cardholder message so the log can be checked. Because pinpad visibility is
 * static, each test resets it in teardown.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.UiThreads.await;
import static br.com.jaldazo.sitef.android.UiThreads.run;
import static br.com.jaldazo.sitef.android.UiThreads.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PPFragmentTest {
    private Activity activity;
    private PPFragment pp;
    /**
     * Receives each Spannable the fragment passes to logCardholderMessage, in call order.
     */
    private final List<Spannable> cardholder = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pp = PPFragment.newInstance(activity, new PPMessageHandler() {
            public void handleNotifyMessage(String msg) {}
            public void handleNotifyLastTryMessage() {}
            public void logCardholderMessage(Spannable msg) { cardholder.add(msg); }
        }, false);
    }

    @After
    public void tearDown() {
        PPFragment.setPinpadVisible(false);   // static: must not leak into the next test
    }

    /**
     * A button counts as shown only when it exists and is attached to a window, so buttons left
     * out of the current mode read as hidden.
     */
    private static boolean shown(View v) {
        return v != null && v.isAttachedToWindow();
    }

    @Test
    public void eachShowModeBlocksUntilVisibleAndHidePinpadHidesIt() throws Exception {
        // Each pair is the two flags passed to showPinpad; by the checks below, the first decides
        // whether btnF1 is shown and the second whether btn0 is shown.
        boolean[][] modes = {{false, false}, {true, false}, {false, true}, {true, true}};
        for (boolean[] m : modes) {
            Future<Object> show = start(() -> pp.showPinpad(m[0], m[1]));
            // A short pause, so that a show call that didn't wait for the UI would already be done
            // at the next check.
            Thread.sleep(50);
            assertFalse(show.isDone());           // waits for the UI thread to show it
            await(show);
            assertTrue(pp.isPinpadVisible());
            Dialog dialog = pp.getDialog();
            assertTrue(dialog.isShowing());
            // Right after showing, getKey reads 1; after hiding it reads 13, the same code a
            // cancel press gives.
            assertEquals(1, pp.getKey());
            assertEquals(m[0], shown(pp.btnF1));
            assertEquals(m[1], shown(pp.btn0));
            // Confirm appears whenever either group does, and is absent only in the display-only
            // pair {false, false}.
            assertEquals(m[0] || m[1], shown(pp.btnConfirm));

            run(() -> pp.hidePinpad());
            assertFalse(pp.isPinpadVisible());
            assertFalse(dialog.isShowing());
            assertEquals(13, pp.getKey());
        }
    }

    @Test
    public void keyPressesGiveTheirCodes() throws Exception {
        run(() -> pp.showPinpad());
        // Clicks run on the test thread, and each non-digit press overwrites the code getKey
        // returns.
        pp.btnCancel.performClick();
        assertEquals(13, pp.getKey());
        pp.btnClear.performClick();
        assertEquals(8, pp.getKey());
        pp.btnConfirm.performClick();
        assertEquals(0, pp.getKey());
        pp.btnF1.performClick();
        assertEquals(4, pp.getKey());
        pp.btnF4.performClick();
        assertEquals(7, pp.getKey());
        // Digits are read by the device, never reported through getKey().
        pp.btn5.performClick();
        // Still 7 from F4, so the click on 5 left the code untouched.
        assertEquals(7, pp.getKey());
        // Closing the dialog (back key) reads as cancel.
        pp.getDialog().cancel();
        // The cancel is handled through the main looper, which is idled before the key and
        // visibility are read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(13, pp.getKey());
        assertFalse(pp.isPinpadVisible());
    }

    @Test
    public void showTextShowsTextAndEntryAlignedAndReportsThem() throws Exception {
        pp.showText("early");                 // before the view exists: only kept
        run(() -> pp.showPinpadDisplayOnly());
        // The display is the first child of the first child group of the root layout.
        TextView display = (TextView) ((ViewGroup) ((ViewGroup) pp.getRootLayout()).getChildAt(0)).getChildAt(0);
        assertEquals("early", display.getText().toString());

        // Text and entry are joined into one Spanned with \r turned into \n. "VALOR\n10,00" has 11
        // characters, so the text span covers 0 to 11 and the four-character entry covers 11 to
        // 15, each with its own alignment.
        run(() -> pp.showText("VALOR\r10,00", Alignment.ALIGN_CENTER, "****", Alignment.ALIGN_OPPOSITE));
        Spanned shown = (Spanned) display.getText();
        assertEquals("VALOR\n10,00****", shown.toString());
        AlignmentSpan[] spans = shown.getSpans(0, shown.length(), AlignmentSpan.class);
        assertEquals(2, spans.length);
        assertEquals(Alignment.ALIGN_CENTER, spans[0].getAlignment());
        assertEquals(0, shown.getSpanStart(spans[0]));
        assertEquals(11, shown.getSpanEnd(spans[0]));
        assertEquals(Alignment.ALIGN_OPPOSITE, spans[1].getAlignment());
        assertEquals(11, shown.getSpanStart(spans[1]));
        assertEquals(15, shown.getSpanEnd(spans[1]));

        // Both showText calls were logged, including the early one made before the view existed,
        // and the second entry is the joined text.
        assertEquals(2, cardholder.size());
        assertEquals("VALOR\n10,00****", cardholder.get(1).toString());
    }

    @Test
    public void execMenuReturnsTheChosenItemOrCancel() throws Exception {
        String[] items = {"CREDITO", "DEBITO", "VOUCHER"};
        // execMenu waits for a choice, so it runs on another thread while the loop idles the main
        // looper until the dialog is showing.
        Future<Object> menu = start(() -> pp.execMenu("PAGAMENTO", items));
        AlertDialog dialog = null;
        while (dialog == null || !dialog.isShowing()) {
            shadowOf(activity.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertEquals("DEBITO", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        await(menu);
        // Clicking item 1 gives index 1 and status 0.
        assertEquals(1, pp.getMenuSelectedItem());
        assertEquals(0, pp.getMenuStatus());

        menu = start(() -> pp.execMenu("PAGAMENTO", items));
        AlertDialog second = dialog;
        // getLatestDialog keeps returning the first dialog until the new one is created, so the
        // loop waits for a different dialog that is showing.
        while (second == dialog || !second.isShowing()) {
            shadowOf(activity.getMainLooper()).idle();
            second = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        second.cancel();
        await(menu);
        // Cancelling the menu gives index -1 and status 13, the same code a cancel key gives.
        assertEquals(-1, pp.getMenuSelectedItem());
        assertEquals(13, pp.getMenuStatus());
    }
}
