/*
 * Drives PinPadDriverLibPPComp in Robolectric tests the way the native library would: it builds
 * command frames, writes them through the driver, reads the ACK and reply frames, and presses
 * buttons of the on-screen pinpad. Driver calls run on a single executor thread while the test
 * thread keeps idling the main looper. This split lets the driver's dialogs get the UI thread
 * while the driver call itself waits. Messages the driver logs for the cardholder are collected in
 * shown.
 */
package br.com.jaldazo.sitef.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The native library's side of the PPComp driver in tests: frames, its own thread, the screen. */
class PPCompHost {
    /**
     * Button labels of the on-screen pinpad, matched by keys().
     */
    static final String OK = "\u25EF", CLEAR = "\u25C1", CANCEL = "\u2715";
    static final String PAN = "4111111111111111", TRACK2 = PAN + "=28121010000",
            TRACK1 = "B" + PAN + "^SILVA/JOAO^28121010000";
    static final String GCR_IN = "0000000000001000261215190000000000000000";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> shown = new ArrayList<>();
    final IPinPadDriver driver = new PinPadDriverLibPPComp(activity, new PPMessageHandler() {
        public void handleNotifyMessage(String msg) { }
        public void handleNotifyLastTryMessage() { }
        public void logCardholderMessage(Spannable msg) { shown.add(msg.toString()); }
    }, false);
    /**
     * A single thread, so host steps run in order, each after the previous one has finished.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    static byte[] frame(String cmd, String... params) {
        StringBuilder body = new StringBuilder(cmd);
        // Each parameter is preceded by its length as three digits. Unlike AbecsHost.frame, bytes
        // are not escaped, so parameters must not contain SYN, ETB or DC3.
        for (String p : params) body.append(String.format("%03d", p.length())).append(p);
        byte[] b = body.toString().getBytes(ISO_8859_1), f = new byte[b.length + 4];
        f[0] = PinPadCtrl.SYN;
        System.arraycopy(b, 0, f, 1, b.length);
        f[b.length + 1] = PinPadCtrl.ETB;
        // The CRC comes from PinPadCtrl.crc16 over the raw body and is stored high byte first.
        short crc = PinPadCtrl.crc16(b, 0, b.length, true);
        f[b.length + 2] = (byte) (crc >> 8);
        f[b.length + 3] = (byte) crc;
        return f;
    }

    /** Writes the command frame, reads ACK and polls once: the reply body, null while running. */
    String send(String cmd, String... params) {
        return onHost(() -> {
            byte[] f = frame(cmd, params);
            assertEquals(f.length, driver.write(f));
            // Every frame must be acknowledged before the reply is polled.
            assertEquals(Byte.valueOf(PinPadCtrl.ACK), driver.readCtrl(0).data);
            return poll(0);
        });
    }

    /** send() and then polls until the reply comes. */
    String call(String cmd, String... params) {
        String r = send(cmd, params);
        // A null first poll means the command is still running, so the reply is awaited for up to
        // 5 seconds.
        return r != null ? r : reply(5000);
    }

    String reply(int ms) {
        return onHost(() -> poll(ms));
    }

    // Reads a reply frame: SYN, body (DC3 escapes), ETB, CRC of the body and ETB, high byte first.
    private String poll(int ms) {
        // No SYN within ms gives null, which send passes on as "still running".
        if (!driver.readSyn(ms).complete) return null;
        byte[] f = driver.readData(0).data;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Skips the SYN, stops before the ETB and the two CRC bytes, and undoes DC3 escapes along
        // the way.
        for (int i = 1; i < f.length - 3; i++) body.write(f[i] == PinPadCtrl.DC3 ? f[++i] - 0x20 : f[i]);
        byte[] b = body.toByteArray();
        assertEquals(PinPadCtrl.SYN, f[0]);
        assertEquals(PinPadCtrl.ETB, f[f.length - 3]);
        // The CRC must match the unescaped body.
        assertEquals(PinPadCtrl.crc16(b, 0, b.length, true), (short) ((f[f.length - 2] & 0xff) << 8 | f[f.length - 1] & 0xff));
        return new String(b, ISO_8859_1);
    }

    /** Runs a host step on the host's thread while the main looper runs the UI. */
    <T> T onHost(Callable<T> step) {
        Future<T> done = thread.submit(step);
        // Waits by idling the looper rather than blocking on get, so UI work the driver posts can
        // still run.
        idleUntil(done::isDone);
        try {
            return done.get();
        } catch (ExecutionException e) {
            // Assertion errors from the host thread are rethrown unchanged, so JUnit reports them
            // as failures and not as errors.
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void idleUntil(BooleanSupplier ready) {
        // Twenty seconds of wall time before the test fails.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!ready.getAsBoolean()) {
            // Advances the looper by 10 ms of scheduled time on each turn, so posted delays such
            // as dialog timeouts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.nanoTime() > end) fail("timed out");
            Thread.yield();
        }
    }

    /** Presses keys of the on-screen pinpad by their labels. */
    void keys(String... labels) {
        // Throws NullPointerException if no button has that label.
        for (String label : labels) find(pinpad(), Button.class, label).performClick();
    }

    String display() {
        return find(pinpad(), TextView.class, null).getText().toString();
    }

    private View pinpad() {
        // The pinpad dialog belongs to the fragment tagged Pinpad. The search starts from its
        // window's decor view.
        return ((PPFragment) activity.getFragmentManager().findFragmentByTag("Pinpad")).getDialog().getWindow().getDecorView();
    }

    private static TextView find(View v, Class<?> type, String label) {
        // Matches the exact class, so a Button is never returned when TextView is asked for. A
        // null label matches the first view of that class.
        if (v.getClass() == type && (label == null || label.contentEquals(((TextView) v).getText()))) return (TextView) v;
        // Searches depth-first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), type, label);
            if (t != null) return t;
        }
        return null;
    }
}
