/*
 * Measures where a numeric key (btn1) and the cancel key sit on screen once layout is done, and
 * turns those numbers plus a 15-entry key map into a JSON string. onCreateView registers a
 * one-time global layout listener that writes the coordinates into fields and then runs ft.
 * createJasonLayoutInfo waits on ft before reading those fields, so the writes always happen
 * before the reads. It must be called after the view is created and from a thread other than the
 * layout thread.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PPFragmentP2 extends PPFragment {
    /**
     * Builds the fragment and hands the arguments to init from the superclass before anyone can
     * use it.
     */
    public static PPFragmentP2 newInstance(final Activity activity, final PPMessageHandler smh, final boolean rand) {
        PPFragmentP2 fragment = new PPFragmentP2();
        fragment.init(activity, smh, rand);
        return fragment;
    }

    /**
     * Screen position (from getLocationOnScreen) and pixel size of btn1 and btnCancel, all zero
     * until the layout listener fills them in.
     */
    private int numX, numY, numW, numH,
            cancelX, cancelY, cancelW, cancelH;

    // Completed once the button positions have been measured.
    final FutureTask<Object> ft = new FutureTask<>(() -> { }, new Object());

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        btn1.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first limits measurement to the first layout pass,
                        // so later relayouts never overwrite the recorded fields.
                        btn1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int[] cancelLocation = new int[2];
                        btnCancel.getLocationOnScreen(cancelLocation);
                        final int[] numLocation = new int[2];
                        btn1.getLocationOnScreen(numLocation);
                        numX = numLocation[0];
                        numY = numLocation[1];
                        numW = btn1.getWidth();
                        numH = btn1.getHeight();
                        cancelX = cancelLocation[0];
                        cancelY = cancelLocation[1];
                        cancelW = btnCancel.getWidth();
                        cancelH = btnCancel.getHeight();
                        // Completing ft releases any caller blocked in ft.get(); a FutureTask runs
                        // its body only once, so any later run call does nothing.
                        ft.run();
                    }
                }
        );
        return view;
    }

    // Fills the 15 key slots with the digits of ns, inserting control key codes at fixed positions.
    private void keyMap(final String ns, final byte[] keys) {
        int nsi = 0;
        // nsi indexes ns apart from i, and each control slot decrements it to cancel the loop's
        // nsi++. With "1234567890", slots 0–8 take '1'–'9', slot 9 a control code, slot 10 '0',
        // and slots 11–14 control codes. So ns needs at least 10 characters and keys at least 15
        // slots, or this throws.
        for (int i = 0; i < 15; i++, nsi++) {
            if (i == 9) {
                keys[i] = 27;
                nsi--;
            } else if (i == 11) {
                keys[i] = 13;
                nsi--;
            } else if (i == 12) {
                keys[i] = 27;
                nsi--;
            } else if (i == 13) {
                keys[i] = 12;
                nsi--;
            } else if (i == 14) {
                keys[i] = 13;
                nsi--;
            } else
                keys[i] = (byte) ns.charAt(nsi);
        }
    }

    protected synchronized String createJasonLayoutInfo() {
        try {
            // Blocks until onGlobalLayout has run ft, so calling this on the thread that does
            // layout before measurement would never return. If interrupted, it keeps the interrupt
            // and returns an empty string, as on a failure below.
            ft.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return "";
        } catch (ExecutionException e) {
            // Here execution falls through, so the fields are read with whatever values they hold,
            // which may still be zero.
            e.printStackTrace();
        }

        // The locals copy the fields; lineW is always 0 and the grid is fixed at 5 rows by 3 clos.
        final int numX = this.numX, numY = this.numY, numW = this.numW, numH = this.numH, lineW = 0,
                cancelX = this.cancelX, cancelY = this.cancelY, cancelW = this.cancelW, cancelH = this.cancelH,
                rows = 5, clos = 3;
        // Only the first rows*clos = 15 bytes are filled and emitted; the remaining bytes stay
        // zero and are ignored.
        final byte keys[] = new byte[64];
        keyMap("1234567890", keys);

        JSONObject job = new JSONObject();
        try {
            job.put("layout", 1);
            job.put("numX", numX);
            job.put("numY", numY);
            job.put("numW", numW);
            job.put("numH", numH);
            job.put("lineW", lineW);
            job.put("cancelX", cancelX);
            job.put("cancelY", cancelY);
            job.put("cancelW", cancelW);
            job.put("cancelH", cancelH);
            job.put("rows", rows);
            job.put("clos", clos);
            // Emits keymap0 through keymap14 as numbers, with digits stored as their character
            // codes, for example '1' becomes 49.
            for(int i = 0; i < rows * clos; i++)
                job.put(String.format(Locale.US, "keymap%d", i), keys[i]);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Main", "crateJasonLayoutInfo: falhou");
            // A JSON failure yields "", the same result as an interrupted wait, so callers cannot
            // tell the two apart.
            return "";
        }
        return job.toString();
    }
}
