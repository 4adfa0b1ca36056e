/*
 * Checks the JSON that PPFragmentP2 builds to describe its numeric pinpad: the screen position and
 * size of sample buttons, a grid of 5 rows by 3 columns, and one key code per cell. The pinpad is
 * shown and the JSON is built through UiThreads.run, so the buttons are laid out before their
 * geometry is compared.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.UiThreads.run;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPFragmentP2Test {

    @After
    public void tearDown() {
        PPFragment.setPinpadVisible(false);
    }

    /**
     * Compares the X, Y, W and H entries under the given prefix with the button's on-screen
     * position and measured size. It also requires a nonzero size, so a layout not yet measured
     * can't pass by matching zeros on both sides.
     */
    private static void assertButton(JSONObject info, String name, Button b) throws Exception {
        int[] at = new int[2];
        b.getLocationOnScreen(at);
        assertEquals(at[0], info.getInt(name + "X"));
        assertEquals(at[1], info.getInt(name + "Y"));
        assertEquals(b.getWidth(), info.getInt(name + "W"));
        assertEquals(b.getHeight(), info.getInt(name + "H"));
        assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
    }

    @Test
    public void layoutInfoDescribesMeasuredButtonsAndKeyMap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPFragmentP2 pp = PPFragmentP2.newInstance(activity, null, false);
        run(() -> pp.showPinpadNumericOnly());

        // The layout info is built on the UI thread after the show, once the buttons have real
        // positions.
        JSONObject info = new JSONObject(UiThreads.<String>run(pp::createJasonLayoutInfo));
        assertButton(info, "num", pp.btn1);
        assertButton(info, "cancel", pp.btnCancel);
        assertEquals(5, info.getInt("rows"));
        assertEquals(3, info.getInt("clos"));
        // 1..9 in three rows; then cancel, 0 over clear, confirm over two rows.
        int[] keys = {'1', '2', '3', '4', '5', '6', '7', '8', '9', 27, '0', 13, 27, 12, 13};
        // Cells are numbered row by row from 0, so a key that spans two rows repeats its code in
        // both cells, as 27 does at 9 and 12 and 13 does at 11 and 14.
        for (int i = 0; i < keys.length; i++) {
            assertEquals("keymap" + i, keys[i], info.getInt("keymap" + i));
        }
        // There is no entry past the 15 cells of the 5 by 3 grid.
        assertFalse(info.has("keymap15"));
    }
}
