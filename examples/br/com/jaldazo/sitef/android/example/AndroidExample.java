package br.com.jaldazo.sitef.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.gertec.ppcomp.PPComp;
import br.com.positivo.api.pinpad.Pinpad;
import br.com.positivo.api.pinpad.card.Card;
import br.com.positivo.api.pinpad.output.KeyMapOutput;
import br.com.jaldazo.sitef.android.IPinPadDriver;
import br.com.jaldazo.sitef.android.PPMessageHandler;
import br.com.jaldazo.sitef.android.PinPadDriverLibApos;
import br.com.jaldazo.sitef.android.PinPadDriverLibPPComp;
import br.com.jaldazo.sitef.android.PinPadDriverLibPax;
import br.com.jaldazo.sitef.android.PinPadDriverReadResult;

/**
 * Does the native library's part under Robolectric: opens the pinpad driver named by the system
 * property "driver" (default ppcomp), writes framed commands and prints each frame sent and
 * received. The UI (on-screen pinpad, card) is played on the main thread, the host on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidExample {
    private final ExecutorService hostThread = Executors.newSingleThreadExecutor();
    private Activity activity;
    private IPinPadDriver driver;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPMessageHandler handler = new PPMessageHandler() {
            public void handleNotifyMessage(String msg) { System.out.println("   notify: " + msg); }
            public void handleNotifyLastTryMessage() { System.out.println("   notify: last try"); }
            public void logCardholderMessage(Spannable msg) { System.out.println("   display: " + msg); }
        };
        Runnable presentCard;
        String driverName = System.getProperty("driver", "ppcomp");
        switch (driverName) {
            case "ppcomp":
                driver = new PinPadDriverLibPPComp(activity, handler, false);
                presentCard = () -> PPComp.presentCard(false,
                        "B4111111111111111^SILVA/JOAO^28121010000", "4111111111111111=28121010000");
                break;
            case "abecs":
                driver = new PinPadDriverLibApos(activity, handler, false);
                abecs();
                return;
            case "direct":
                driver = new PinPadDriverLibPax(activity, handler, false);
                direct();
                return;
            default:
                throw new IllegalArgumentException("unknown driver: " + driverName);
        }
        System.out.println("driver " + driverName + ": " + driver.getClass().getSimpleName());
        driver.start();

        host(() -> command("OPN"));
        host(() -> command("GIN", "00"));
        host(() -> command("DEX", "BEM-VINDO\rINSIRA OU PASSE O CARTAO"));
        host(() -> command("GCR", "0000000000001000261215190000000000000000"));
        presentCard.run();
        host(() -> reply(5000));
        host(() -> command("GPN", "301" + "0".repeat(32) + "164111111111111111" + "10412SENHA:"));
        for (String key : new String[] {"1", "2", "3", "4", "\u25EF"}) {
            press(key);
        }
        host(() -> reply(5000));
        host(() -> command("CLO", ""));
        driver.terminate();
        hostThread.shutdown();
    }

    /**
     * ABECS commands through the Positivo driver. The pinpad stand-in (model L400: keys on the
     * screen) gets a DUKPT PIN key at index 3 and a chip card; the PIN is touched on the screen.
     */
    private void abecs() throws Exception {
        System.out.println("driver abecs: " + driver.getClass().getSimpleName());
        driver.start();
        Pinpad.current.loadKey(3, KeyMapOutput.DUKPT_PIN);
        String amount = param(0x13, "000000001000");
        host(() -> command("OPN"));
        host(() -> command("GIX", param(0x01, "\u0080\u0001\u0080\u0003\u0080\u0035\u0093\u0001")));
        host(() -> command("TLI", "01" + "2512150001"));
        host(() -> command("TLR", "01" + "2841010107A0000000031010" + "0".repeat(18) + "01CREDITO         " + "0".repeat(224)));
        host(() -> command("TLE"));
        host(() -> command("GCX", amount + param(0x15, "251215") + param(0x16, "190000") + param(0x0C, "\u001e")));
        Pinpad.current.presentCard(new Card(Card.CardType.ICC, null, "4111111111111111=28121010000", null, null)
                .addApplication("A0000000031010", "CREDITO"));
        host(() -> reply(5000));
        host(() -> command("GOX", amount + param(0x02, "3") + param(0x09, "03") + param(0x1A, "\0".repeat(10))));
        touch("1234\u25EF");
        host(() -> reply(5000));
        host(() -> command("FCX", param(0x19, "0000") + param(0x1C, "00")));
        host(() -> command("GPN", "303" + "0".repeat(32) + "16" + "4111111111111111    " + "0412" + String.format("%-32s", "DIGITE A SENHA")));
        touch("4321\u25EF");
        host(() -> reply(5000));
        host(() -> command("CLO", ""));
        driver.terminate();
        hostThread.shutdown();
    }

    /**
     * The direct driver: frames go as they are to the ABECS device stand-in; GKY and a keys-only
     * CKE are answered from the on-screen pinpad.
     */
    private void direct() throws Exception {
        System.out.println("driver direct: " + driver.getClass().getSimpleName());
        driver.start();
        host(() -> command("OPN"));
        host(() -> command("GIN", "00"));
        host(() -> command("DSP", "BEM-VINDO"));
        host(() -> command("GKY"));
        press("\u25EF");
        host(() -> reply(5000));
        shadowOf(Looper.getMainLooper()).idle(); // the UI thread closes the pinpad, as on a device
        host(() -> command("CKE", "1000"));
        press("\u25C1");
        host(() -> reply(5000));
        host(() -> command("CLO", ""));
        driver.terminate();
        hostThread.shutdown();
    }

    /** One ABECS parameter: id and length (2 bytes each), then the value. */
    private static String param(int id, String value) {
        return "" + (char) (id >> 8) + (char) (id & 0xff) + (char) (value.length() >> 8) + (char) (value.length() & 0xff) + value;
    }

    /** Touches keys of the on-screen pinpad, by their labels, where the Positivo pinpad reads them. */
    private void touch(String labels) {
        DialogFragment pinpad = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Pinpad");
        for (char label : labels.toCharArray()) {
            Button b = find(pinpad.getDialog().getWindow().getDecorView(), String.valueOf(label));
            int[] xy = new int[2];
            b.getLocationOnScreen(xy);
            System.out.println("   touch " + label);
            Pinpad.current.touch(xy[0] + b.getWidth() / 2, xy[1] + b.getHeight() / 2);
        }
    }

    /** Runs a host step on the host's thread while the main looper runs the UI. */
    private <T> T host(Callable<T> step) throws Exception {
        Future<T> done = hostThread.submit(step);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                return done.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (System.nanoTime() > deadline) throw e;
            }
        }
    }

    /** Presses a key of the on-screen pinpad, by its label. */
    private void press(String label) {
        DialogFragment pinpad = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Pinpad");
        System.out.println("   key " + label);
        find(pinpad.getDialog().getWindow().getDecorView(), label).performClick();
    }

    private static Button find(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** Writes SYN, command, parameters (3-digit length + text), ETB, CRC; reads ACK and the reply. */
    private String command(String cmd, String... params) {
        StringBuilder body = new StringBuilder(cmd);
        for (String p : params) body.append(String.format("%03d", p.length())).append(p);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x16);
        frame.writeBytes(body.toString().getBytes(StandardCharsets.ISO_8859_1));
        frame.write(0x17);
        int crc = crc16(frame.toByteArray());
        frame = escape(frame.toByteArray());
        frame.write(crc >> 8);
        frame.write(crc);
        System.out.println(">> " + printable(frame.toByteArray()));
        driver.write(frame.toByteArray());
        PinPadDriverReadResult<Byte> ctrl = driver.readCtrl(1000);
        System.out.println("<< " + printable(new byte[] {ctrl.data}));
        return reply(1000);
    }

    /** Polls for the reply frame for up to timeoutMs; null while the command is still running. */
    private String reply(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!driver.readSyn(200).complete) {
            if (System.currentTimeMillis() > end) {
                System.out.println("   (still processing)");
                return null;
            }
        }
        byte[] data = driver.readData(1000).data;
        System.out.println("<< " + printable(data));
        return new String(data, 1, data.length - 4, StandardCharsets.ISO_8859_1);
    }

    // Inside the body DC3, SYN and ETB go as DC3 and the byte + 0x20.
    private static ByteArrayOutputStream escape(byte[] frame) {
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            boolean ctrl = i > 0 && i < frame.length - 1 && (frame[i] == 0x13 || frame[i] == 0x16 || frame[i] == 0x17);
            if (ctrl) escaped.write(0x13);
            escaped.write(ctrl ? frame[i] + 0x20 : frame[i]);
        }
        return escaped;
    }

    // CRC-16, polynomial 0x1021, initial value 0, over the body and ETB (between SYN and the CRC).
    private static int crc16(byte[] frame) {
        int crc = 0;
        for (int i = 1; i < frame.length; i++) {
            crc ^= (frame[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    private static String printable(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("<%02X>", b));
        return sb.toString();
    }
}
