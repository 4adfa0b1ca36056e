package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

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
        final int[] selected = {-1};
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
            }
        });

        // As in PPFragment.showPinpad, an interrupt does not end the wait.
        while (true) {
            try {
                closed.await();
                return selected[0];
            } catch (InterruptedException e) {}
        }
    }
}
