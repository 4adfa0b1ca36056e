/*
 * Drives PinPadDriverLibApos through AbecsHost: commands go out as frames and replies are parsed
 * into numbered fields, while the Pinpad object is handed keys, cards, withdrawals and screen
 * touches. Host calls that wait on the device or the UI run on a cached thread pool. Meanwhile the
 * test thread keeps idling the main looper through await and until, so dialogs and the on-screen
 * pinpad can appear and be used. Each test starts with a fresh activity, keys loaded at 1, 3 and
 * 4, no card, and the static pinpad flag cleared. Helpers build table records and the GCX and GOX
 * parameter lists from fixed defaults plus per-test extras.
 */
package br.com.jaldazo.sitef.android;

import static android.os.Looper.getMainLooper;
import static br.com.jaldazo.sitef.android.AbecsHost.fields;
import static br.com.jaldazo.sitef.android.AbecsHost.hex;
import static br.com.jaldazo.sitef.android.AbecsHost.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;

import br.com.positivo.api.pinpad.Pinpad;
import br.com.positivo.api.pinpad.card.Card;
import br.com.positivo.api.pinpad.output.KeyMapOutput;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ABECS driver as the host uses it: frames in, frames out, over the Positivo pinpad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDriverLibAposTest {
    /**
     * PAN and TRACK2 appear verbatim in the expected replies below, so changing them changes those
     * checks too.
     */
    static final String PAN = "4761739001010119";
    static final String TRACK2 = PAN + "=25122011234567890";
    /**
     * Template AID record; aid() keeps everything from character 42 on and writes its own start in
     * front.
     */
    static final String DUMMY_AID = "2841990107A999999999999900000000000000000098DUMMY           030002000200020769862000000000000001000000000000E0F0C8FF80B0F00122FE50BCA0000000000000FE50BCF80000000000R00000000000000000000000000000009F02065F2A029A039C0195059F370400000000009F37040000000000000000000000000000000000Y1Z1Y3Z3";
    /**
     * A cached pool, so several host calls can wait at the same time without holding the test
     * thread.
     */
    static final ExecutorService BG = Executors.newCachedThreadPool();

    Activity activity;
    AbecsHost host;
    Pinpad device;
    /**
     * Synchronized, since the handler may add messages on another thread while until reads the
     * list on the test thread.
     */
    final List<String> notified = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void open() {
        // Cleared before anything else, because the flag is static and an earlier test may have
        // left it set.
        PPFragment.setPinpadVisible(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new AbecsHost(new PinPadDriverLibApos(activity, new PPMessageHandler() {
            public void handleNotifyMessage(String s) { notified.add(s); }
            public void handleNotifyLastTryMessage() { }
            public void logCardholderMessage(Spannable s) { }
        }, false));
        // Pinpad.current is read only after the driver has been constructed; key loads and the
        // withdrawal below act on that object.
        device = Pinpad.current;
        device.loadKey(1, KeyMapOutput.MK_PIN | KeyMapOutput.MK_DATA);
        device.loadKey(3, KeyMapOutput.DUKPT_PIN | KeyMapOutput.DUKPT_DATA);
        device.loadKey(4, KeyMapOutput.DUKPT_DATA);
        device.withdrawCard();
    }

    // ---- the main thread runs the UI while the host's calls wait on threads of their own ----

    static <T> T await(Future<T> f) {
        // Alternates 10 ms of main-looper time with a 10 ms wait on the future, so any UI work the
        // call needs keeps running. A call that takes more than 20 seconds fails the assertion,
        // and an exception from the call itself is rethrown as an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                return f.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                assertTrue(System.currentTimeMillis() < end);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs a host call on the shared pool, leaving the test thread free to drive the looper and
     * the device.
     */
    static <T> Future<T> bg(Callable<T> call) {
        return BG.submit(call);
    }

    static void until(BooleanSupplier condition) {
        // Checks the deadline before each round, then idles the main looper 10 ms and sleeps 5 ms.
        // A condition that never holds therefore fails after about 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    View pinpad() {
        // Returns the decor view of the fragment tagged "Pinpad" only while its dialog exists and
        // it reports the pinpad visible; otherwise null, which until uses to wait for the pinpad
        // to appear or go.
        PPFragment f = (PPFragment) activity.getFragmentManager().findFragmentByTag("Pinpad");
        return f == null || f.getDialog() == null || !f.isPinpadVisible() ? null : f.getDialog().getWindow().getDecorView();
    }

    Button key(char k) {
        return pinpad().findViewById((k == 'E' ? "\u25EF" : String.valueOf(k)).hashCode());
    }

    boolean shows(String text) {
        ArrayList<View> found = new ArrayList<>();
        // False while no pinpad is shown; otherwise true when any view's text contains the given
        // text.
        if (pinpad() != null) pinpad().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Touches the keys on the on-screen pinpad, where the device reads them. */
    void type(String keys) {
        // Waits until the E button has a width, because touch points come from measured positions.
        // Each key is then touched at its centre through the device rather than clicked on the
        // view.
        until(() -> pinpad() != null && key('E').getWidth() > 0);
        for (char k : keys.toCharArray()) {
            int[] xy = new int[2];
            Button b = key(k);
            b.getLocationOnScreen(xy);
            device.touch(xy[0] + b.getWidth() / 2, xy[1] + b.getHeight() / 2);
        }
    }

    static String aid(String acq, String idx, String aid) {
        // Builds an AID record from a fixed prefix, the acquirer, the index, the AID length in
        // bytes as two digits, the AID zero-padded to 32 characters, and the template tail. For
        // example, "A0000000031010" has 14 hex characters, which gives "07".
        return "2841" + acq + idx + String.format("%02d", aid.length() / 2) + (aid + "0".repeat(32)).substring(0, 32) + DUMMY_AID.substring(42);
    }

    static String capk(String acq) {
        // Key record for the given acquirer; everything but the acquirer is fixed filler.
        return "5692" + acq + "01A00000000392001030000080" + "A".repeat(496) + "0" + "0".repeat(40);
    }

    static String revoked(String acq) {
        return "0263" + acq + "01A00000000392123456";
    }

    void loadTables(String... records) {
        // Starts a load under acquirer 00, sends all records behind a two-digit count, and
        // requires the end of the load to answer 000.
        host.cmd("TLI", "00" + "2512150001");
        host.cmd("TLR", String.format("%02d", records.length) + String.join("", records));
        assertEquals("TLE000", host.cmd("TLE", ""));
    }

    static Card chip(String offlinePin) {
        // A chip card with the shared track data and one application; offlinePin is passed as
        // given, and tests use null when the PIN is checked online.
        return new Card(Card.CardType.ICC, "B" + PAN + "^CLIENTE/TESTE^2512201", TRACK2, null, offlinePin)
                .addApplication("A0000000031010", "VISA CREDITO").setTag("5F34", "01").setTag("5F28", "076");
    }

    Map<Integer, String> gcx(Object... extra) {
        // The fixed tag/value pairs come first and the extras are appended after them, so an extra
        // with the same tag is sent as well rather than replacing the default.
        Object[] p = {0x13, "000000001000", 0x15, "251215", 0x16, "120000", 0x21, new byte[]{0}, 0x22, "986",
                0x0C, new byte[]{30}, 0x04, new byte[]{(byte) 0x9F, 0x02, 0x4F, 0x5F, 0x34}};
        Object[] all = Arrays.copyOf(p, p.length + extra.length);
        System.arraycopy(extra, 0, all, p.length, extra.length);
        String r = host.abecs("GCX", all);
        // Only the six-character command and status prefix is checked before the fields are
        // parsed.
        assertEquals("GCX000", r.substring(0, 6));
        return fields(r);
    }

    Future<String> gox(Object... pin) {
        Object[] p = {0x13, "000000001000", 0x21, new byte[]{0}, 0x0C, new byte[]{30}, 0x1A, new byte[10],
                0x04, new byte[]{(byte) 0x9F, 0x27}};
        Object[] all = Arrays.copyOf(p, p.length + pin.length);
        System.arraycopy(pin, 0, all, p.length, pin.length);
        // Runs on the pool because GOX waits while the PIN is typed on the pinpad.
        return bg(() -> host.abecs("GOX", all));
    }

    // ---- jobs ----

    @Test
    public void openInfoAndClose() {
        assertEquals("OPN000", host.cmd("OPN", ""));
        // GIX with an empty body answers a default set of fields, among them the ones checked
        // below.
        Map<Integer, String> f = fields(host.send("GIX", new byte[0]));
        assertEquals("L400", f.get(0x8003));
        assertEquals("POSITIVO", f.get(0x8004));
        assertEquals("1200000000", f.get(0x8005));
        assertEquals("01000", f.get(0x8032).substring(0, 5));
        assertEquals("01000", f.get(0x8033).substring(0, 5));
        assertEquals("00010", f.get(0x8035).substring(0, 5));
        assertEquals("00011", f.get(0x8036).substring(0, 5));
        assertEquals("\0\u0010\0\0", f.get(0x8062));

        // Of the four ids asked for, 0x9203 is left out of the reply, which holds three fields.
        f = fields(host.abecs("GIX", 0x01, new byte[]{(byte) 0x91, 0x03, (byte) 0x93, 0x05, (byte) 0x92, 0x03, (byte) 0x80, 0x01}));
        assertEquals(10, f.get(0x9103).length());
        // The field is binary, so its first five bytes are compared as hex.
        assertEquals("FFFF000003", hex(f.get(0x9103)).substring(0, 10));
        assertEquals("0000000000", f.get(0x9305));
        assertFalse(f.containsKey(0x9203));
        assertEquals(3, f.size());

        // Twelve key maps of 104 bytes: nine fill the first block, the rest go in a second one.
        byte[] ids = new byte[24];
        for (int i = 0; i < 12; i++) {
            ids[2 * i] = (byte) 0x80;
            // Six ids repeated twice make twelve requests.
            ids[2 * i + 1] = new byte[]{0x30, 0x31, 0x32, 0x33, 0x35, 0x36}[i % 6];
        }
        String r = host.abecs("GIX", 0x01, ids);
        // 936 = 9 × 104 and 312 = 3 × 104. Each block is a three-digit length followed by its
        // data, so the whole reply is 6 + 3 + 936 + 3 + 312 characters long.
        assertEquals("936", r.substring(6, 9));
        assertEquals("312", r.substring(9 + 936, 12 + 936));
        assertEquals(12 + 936 + 312, r.length());

        // This body is answered with status 011 and no fields.
        assertEquals("GIX011", host.send("GIX", "0X4\0\1\0\0".getBytes()));
        assertEquals("CLO000", host.cmd("CLO", "ATE LOGO"));
    }

    /**
     * Table version used by most loads; other values below show which loads the driver accepts.
     */
    static final String V = "0000000099";

    @Test
    public void tablesLoadPerAcquirer() {
        // TLI answers 020 before any load. After the load under 00 with V, TLI with V answers 000
        // for acquirers 00 to 03 alike.
        assertEquals("TLI020", host.cmd("TLI", "00" + V));
        assertEquals("TLR000", host.cmd("TLR", "03" + aid("01", "01", "A0000000031010") + capk("02") + revoked("03")));
        assertEquals("TLE000", host.cmd("TLE", ""));
        for (String acq : new String[]{"00", "01", "02", "03"}) {
            assertEquals("TLI000", host.cmd("TLI", acq + V));
        }
        // A record of another acquirer is skipped: nothing loaded, so the tables of 01 are cleared.
        assertEquals("TLI020", host.cmd("TLI", "01" + "0000000098"));
        assertEquals("TLR000", host.cmd("TLR", "01" + capk("02")));
        assertEquals("TLE000", host.cmd("TLE", ""));
        // After the empty load, acquirer 01 answers 020 for V while 02 still answers 000.
        assertEquals("TLI020", host.cmd("TLI", "01" + V));
        assertEquals("TLI000", host.cmd("TLI", "02" + V));
        assertEquals("TLE000", host.cmd("TLE", ""));
        // A TLR sent after the load has ended is answered 010.
        assertEquals("TLR010", host.cmd("TLR", "01" + revoked("02")));
        // A version the device refuses: the load is reported failed.
        assertEquals("TLI020", host.cmd("TLI", "01" + "25121500AB"));
        assertEquals("TLR000", host.cmd("TLR", "01" + aid("01", "01", "A0000000031010")));
        // The refused version shows up only at TLE; TLI and TLR both answered normally.
        assertEquals("TLE011", host.cmd("TLE", ""));
    }

    @Test
    public void checkEventsThenTracks() {
        device.pressKey('E');
        // The key pressed before the call is reported at once, with 0x8040 = 00.
        assertEquals("00", fields(host.abecs("CEX", 0x06, "100000")).get(0x8040));

        // This CEX waits for a card, so it runs on the pool until the magnetic card is presented.
        Future<String> cex = bg(() -> host.abecs("CEX", 0x06, "010000", 0x0C, new byte[]{30}));
        device.presentCard(new Card(Card.CardType.MAGSTRIPE, "B" + PAN + "^CLIENTE/TESTE^2512201", TRACK2, "0123", null));
        Map<Integer, String> f = fields(await(cex));
        assertEquals("90", f.get(0x8040));
        assertEquals(TRACK2, f.get(0x8042));

        f = fields(host.abecs("GTK", 0x07, "0111"));
        assertEquals("B" + PAN + "^CLIENTE/TESTE^2512201", f.get(0x8044));
        // Track 2 comes back as binary; in hex the = separator shows as D.
        assertEquals("4761739001010119D25122011234567890", hex(f.get(0x8045)));
        assertEquals("0123", hex(f.get(0x8046)));
        // With this selection string GTK answers with the status alone.
        assertEquals("GTK000", host.abecs("GTK", 0x07, "1111"));

        cex = bg(() -> host.abecs("CEX", 0x06, "001000"));
        device.presentCard(chip(null));
        // A chip card inserted while CEX waits gives 92; a later withdrawal during another waiting
        // CEX gives 91.
        assertEquals("92", fields(await(cex)).get(0x8040));
        cex = bg(() -> host.abecs("CEX", 0x06, "002000"));
        device.withdrawCard();
        assertEquals("91", fields(await(cex)).get(0x8040));
    }

    @Test
    public void chipCardWithOnlinePinAndFinish() {
        loadTables(aid("01", "01", "A0000000031010"));
        // Written without waiting; readSyn(-1) finds no complete reply yet because no card is
        // present.
        host.write("GCX", params(0x13, "000000001000", 0x15, "251215", 0x16, "120000", 0x0C, new byte[]{30}));
        assertFalse(host.driver.readSyn(-1).complete);
        device.presentCard(chip(null));
        // The reply arrives once the chip card is presented.
        Map<Integer, String> f = fields(host.reply());
        assertEquals("03", f.get(0x804F));
        assertEquals(PAN, f.get(0x8052));
        assertEquals("010198", f.get(0x8051));
        assertEquals("01", f.get(0x8053));
        assertEquals("076", f.get(0x805C));
        assertEquals("251231", f.get(0x805D));
        assertEquals("VISA CREDITO", f.get(0x805B));

        f = gcx();
        // The requested tags come back as TLV, in the order they were asked for: 9F02, 4F and then
        // 5F34.
        assertEquals("9F0206000000001000" + "4F07A0000000031010" + "5F340101", hex(f.get(0x8054)));

        Future<String> gox = gox(0x02, "3", 0x09, "03");
        // The PIN is typed on the pinpad while GOX waits on the pool.
        type("1234E");
        f = fields(await(gox));
        assertEquals("202000", f.get(0x8056));
        assertEquals("041223C6FFEFEFEE", hex(f.get(0x8057)));
        assertEquals(10, f.get(0x804C).length());
        assertEquals("9F270180", hex(f.get(0x8054)));
        // The next command is sent only after the pinpad fragment has been removed.
        until(() -> activity.getFragmentManager().findFragmentByTag("Pinpad") == null);

        f = fields(host.abecs("FCX", 0x19, "0000", 0x1C, "00", 0x04, new byte[]{(byte) 0x9F, 0x27, (byte) 0x8A}));
        assertEquals("000", f.get(0x8058));
        // After FCX, 9F27 reads 40 where GOX gave 80, and 8A is added.
        assertEquals("9F270140" + "8A023030", hex(f.get(0x8054)));
    }

    @Test
    public void applicationChosenInTheMenu() {
        loadTables(aid("01", "01", "A0000000031010"), aid("01", "02", "A0000000041010"));
        device.presentCard(chip(null).addApplication("A0000000041010", "MASTER DEBITO"));
        Future<Map<Integer, String>> gcx = bg(() -> gcx());
        // Waits for the application menu to show, then picks item 1, the second application.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Map<Integer, String> f = await(gcx);
        // Index 02 in the returned field matches the second record loaded.
        assertEquals("010298", f.get(0x8051));
        assertEquals("MASTER DEBITO", f.get(0x805B));
    }

    @Test
    public void wrongOfflinePinIsShownOnThePinpad() {
        loadTables(aid("01", "01", "A0000000031010"));
        device.presentCard(chip("4321"));
        gcx();
        Future<String> gox = gox();
        type("1111E");
        // The same GOX call stays open after the wrong PIN, and the message appears on the pinpad
        // before the second try.
        until(() -> shows("SENHA INVALIDA"));
        type("4321E");
        assertEquals("201000", fields(await(gox)).get(0x8056));
    }

    @Test
    public void encryptWithEachMethod() {
        byte[] data = "12345678".getBytes();
        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        // The parameters are built in two parts and joined into a single body before being sent
        // raw.
        String ecb = fields(host.send("EBX", concat(params(0x03, "10", 0x09, "01"), params(0x0F, data)))).get(0x804E);
        String cbc = fields(host.abecs("EBX", 0x03, "11", 0x09, "01", 0x0F, data, 0x1D, iv)).get(0x804E);
        assertEquals(8, ecb.length());
        // The call with an IV gives a different result from the one without.
        assertNotEquals(ecb, cbc);
        for (String m : new String[]{"50", "51"}) {
            Map<Integer, String> f = fields(host.abecs("EBX", 0x03, m, 0x09, "03", 0x0F, data));
            assertEquals(8, f.get(0x804E).length());
            // With 0x09 = 03, modes 50 and 51 also return a 10-byte 0x804C field.
            assertEquals(10, f.get(0x804C).length());
        }
        assertEquals("EBX011", host.abecs("EBX", 0x03, "20", 0x09, "01", 0x0F, data));
        // 0x09 = 02, where open() loaded no key, gives 042; mode 20 gives 011.
        assertEquals("EBX042", host.abecs("EBX", 0x03, "10", 0x09, "02", 0x0F, data));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    String gpn(String keyType, String keyIndex) {
        // GPN body: key type, key index, 32 zeros, the PAN length 16, the PAN padded with four
        // spaces, fixed digits, then two 16-character message lines.
        return keyType + keyIndex + "0".repeat(32) + "16" + PAN + "    " + "0412" + "DIGITE A SENHA  " + "                ";
    }

    @Test
    public void pinEntryPerKeyType() {
        Future<String> gpn = bg(() -> host.cmd("GPN", gpn("1", "01")));
        type("1234E");
        // Under key type 1 at 01, zeros follow the PIN block; under type 3 at 03, the same block
        // is followed by data starting FFFF000003.
        assertEquals("GPN000036041223C6FFEFEFEE00000000000000000000", await(gpn));
        until(() -> activity.getFragmentManager().findFragmentByTag("Pinpad") == null);
        gpn = bg(() -> host.cmd("GPN", gpn("3", "03")));
        type("1234E");
        String r = await(gpn);
        assertEquals("GPN000036041223C6FFEFEFEEFFFF000003", r.substring(0, 35));
        // Types 0 and 2, and a body cut to 80 characters, are answered 011.
        assertEquals("GPN011", host.cmd("GPN", gpn("0", "01")));
        assertEquals("GPN011", host.cmd("GPN", gpn("2", "01")));
        assertEquals("GPN011", host.cmd("GPN", gpn("1", "01").substring(0, 80)));
    }

    @Test
    public void removeCardWaitsForIt() {
        device.presentCard(chip(null));
        // The body is a three-digit length followed by 32 characters of message, and the notified
        // text has its padding trimmed.
        host.write("RMC", "032RETIRE O CARTAO                 ".getBytes());
        assertFalse(host.driver.readSyn(-1).complete);
        until(() -> notified.contains("RETIRE O CARTAO"));
        device.withdrawCard();
        // RMC answers only after the card is withdrawn.
        assertEquals("RMC000", host.reply());
    }

    @Test
    public void displayThenKeyOnThePinpad() {
        // DEX answers at once; its text shows on the pinpad that the following GKY brings up.
        assertEquals("DEX000", host.cmd("DEX", "012OLA, CLIENTE"));
        Future<String> gky = bg(() -> host.cmd("GKY", ""));
        until(() -> pinpad() != null && shows("OLA, CLIENTE"));
        // A plain click on the view works here, unlike type, which touches through the device.
        key('E').performClick();
        assertEquals("GKY000", await(gky));
        // The pinpad is gone once the key has been read.
        assertNull(pinpad());
    }

    @Test
    public void cancelAborts() {
        host.write("GCX", params(0x13, "000000001000", 0x15, "251215", 0x16, "120000"));
        assertFalse(host.driver.readSyn(-1).complete);
        // A lone CAN while GCX waits is answered EOT, and the next GCX then runs normally.
        host.driver.write(new byte[]{AbecsHost.CAN});
        assertEquals(Byte.valueOf(AbecsHost.EOT), host.driver.readCtrl(1000).data);
        device.presentCard(new Card(Card.CardType.MAGSTRIPE, null, TRACK2, null, null));
        // A magnetic card gives 0x804F = 00, where the chip card gave 03.
        assertEquals("00", gcx().get(0x804F));
    }
}
