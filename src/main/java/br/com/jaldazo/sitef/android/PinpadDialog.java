/*
 * Shows pinpad menus and messages as AlertDialogs posted to the UI thread. For a menu, the
 * caller's thread blocks on a latch until the dialog closes. For a timed message, the caller
 * returns at once. The menu's choice passes between threads through a one-element array: the click
 * listener or the timeout writes it, and the caller reads it after the latch opens. The two string
 * helpers build the text of the masked PIN prompt.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Dialogs shown for the pinpad on the UI thread, while the calling (non-UI) thread waits.
 */
public final class PinpadDialog {

    private PinpadDialog() {}

    /**
     * Shows the items as a menu and blocks until one is chosen (its index is returned) or the
     * dialog is cancelled (-1). Must not be called on the UI thread, which shows the dialog.
     */
    public static int execMenu(final Activity activity, final String title, final String[] items) {
        return execMenu(activity, title, items, 0);
    }

    /**
     * As above; with timeoutMs above 0, a menu still open after that time is closed and -2 is
     * returned.
     */
    public static int execMenu(final Activity activity, final String title, final String[] items, final int timeoutMs) {
        // Starts at -1, so a cancel (a dismiss with no click) returns -1. A click overwrites it
        // with the item index, and the timeout overwrites it with -2.
        final int[] selected = {-1};
        // Counted down once, by the dismiss listener, so every way of closing the dialog releases
        // the waiting thread.
        final CountDownLatch closed = new CountDownLatch(1);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                selected[0] = which;
                            }
                        })
                        .create();
                // A click dismisses the dialog after its listener has run; a cancel dismisses it
                // with no item chosen.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        closed.countDown();
                    }
                });
                dialog.show();
                // The timeout checks isShowing, so a dialog already closed by a click or a cancel
                // keeps its result. For example, timeoutMs 5000 with no click returns -2.
                if (timeoutMs > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (dialog.isShowing()) {
                            selected[0] = -2;
                            dialog.dismiss();
                        }
                    }, timeoutMs);
                }
            }
        });

        // As in PPFragment.showPinpad, an interrupt does not end the wait.
        while (true) {
            try {
                // The CountDownLatch orders the listener's write to selected before this thread's
                // read after await, so the value read is the one set before dismissal.
                closed.await();
                return selected[0];
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Shows the message in a dialog that closes itself after the milliseconds given; returns at once.
     */
    public static void showMessage(final Activity activity, final String message, final int milliseconds) {
        activity.runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).create();
            dialog.show();
            // The dismiss is only scheduled, so the caller never waits. The milliseconds count
            // from when the UI thread shows the dialog.
            new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, milliseconds);
        });
    }

    /** One mask character per PIN digit typed. */
    public static String maskedPin(int digits) {
        // Builds digits NUL characters and turns each into an asterisk. For example, 3 gives
        // "***".
        return new String(new char[digits]).replace('\0', '*');
    }

    /** The PIN prompt: the amount (in cents) and the digits typed, masked. */
    public static String pinScreen(long amount, int digits) {
        // Splits the cents into whole units and a two-digit remainder, using Locale.US so the
        // digits stay ASCII. For example, 12345 cents with 4 digits gives "VALOR: 123,45", then
        // "SENHA:", then "****".
        return String.format(Locale.US, "VALOR: %d,%02d\nSENHA:\n%s", amount / 100, amount % 100, maskedPin(digits));
    }
}
