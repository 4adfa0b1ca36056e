/*
 * Exercises PinPadDriverLibPax inside a Robolectric activity, one protocol exchange at a time.
 * Writes run on a background thread while the test idles the main looper, because showing or
 * hiding the on-screen pinpad needs that looper. The tests fix which commands the on-screen pinpad
 * answers itself, which ones reach the device, and when the pinpad is hidden. They also cover NAK
 * on a bad CRC, a CRC that arrives in a later read, and copying the keymap asset.
 */
package br.com.jaldazo.sitef.android;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The direct driver as the host uses it: frames in through write, answers out through readCtrl/readSyn/readData. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDriverLibPaxTest {
    private Activity activity;
    private PinPadDriverLibPax driver;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        driver = new PinPadDriverLibPax(activity, null, false);
    }

    /** Writes from a host thread while the main looper runs (showing the on-screen pinpad waits for it). */
    private void write(byte... f) throws Exception {
        FutureTask<Integer> written = new FutureTask<>(() -> driver.write(f));
        new Thread(written).start();
        // Each round runs pending main-thread work, then waits 10 ms for the write. After 500
        // rounds, about five seconds of waiting, the assertion fails with "write blocked". A
        // finished write must report every byte as taken.
        for (int i = 0; ; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                assertEquals(f.length, (int) written.get(10, MILLISECONDS));
                return;
            } catch (TimeoutException e) {
                assertTrue("write blocked", i < 500);
            }
        }
    }

    private byte ctrl() {
        return driver.readCtrl(2000).data;
    }

    /** The body of the next answer frame, read as the host reads it. */
    private String answer() {
        assertTrue(driver.readSyn(2000).complete);
        // readData gives the whole frame, from SYN to the two CRC bytes after ETB, so the body
        // lies between offset 1 and the ETB. For GKY013000, d has 13 bytes and the body is bytes 1
        // to 9. The body is not unescaped, which the plain ASCII answers here never need.
        byte[] d = driver.readData(100).data;
        assertEquals(PinPadCtrl.ETB, d[d.length - 3]);
        return new String(d, 1, d.length - 4, ISO_8859_1);
    }

    private boolean pinpadShown() {
        shadowOf(getMainLooper()).idle();
        return driver.ppFragment.getDialog() != null && driver.ppFragment.getDialog().isShowing();
    }

    @Test
    public void commandIsForwardedAndItsAnswerReadBackBadCrcGetsNak() throws Exception {
        // GIN takes one length-prefixed parameter, 002 then 00. The answer starts with status 000
        // and an 80-character data block.
        write(PPCompHost.frame("GIN00200"));
        assertEquals(PinPadCtrl.ACK, ctrl());
        assertTrue(answer().startsWith("GIN000080"));

        byte[] bad = PPCompHost.frame("OPN");
        // Flipping the low bit of the last CRC byte keeps the frame well formed but makes its CRC
        // wrong, which must give NAK instead of ACK.
        bad[bad.length - 1] ^= 1;
        write(bad);
        assertEquals(PinPadCtrl.NAK, ctrl());
    }

    @Test
    public void gkyIsAnsweredFromTheOnScreenPinpadWithoutTheDevice() throws Exception {
        write(PPCompHost.frame("GKY"));
        assertEquals(PinPadCtrl.ACK, ctrl());
        assertTrue(pinpadShown());
        // GKY is not answered until a button is pressed; Cancel then gives status 013 with no
        // data.
        assertFalse(driver.readSyn(300).complete);

        driver.ppFragment.btnCancel.performClick();
        assertEquals("GKY013000", answer());
        assertFalse(pinpadShown());
        assertEquals("nothing came from the device", 0, driver.read(new byte[1], 1, 300));
    }

    @Test
    public void keysOnlyCkeIsAnsweredByAKeyPressThatAbortsTheDevice() throws Exception {
        // Of the four flags in 1000, only the first, keys, is set. So the driver shows the pinpad
        // and answers with the pressed key: status 000 and data 000 for Confirm.
        write(PPCompHost.frame("CKE0041000"));
        assertEquals(PinPadCtrl.ACK, ctrl());
        assertTrue(pinpadShown());
        assertFalse(driver.readSyn(300).complete); // the device's own ACK, then it waits

        driver.ppFragment.btnConfirm.performClick();
        assertEquals("CKE000003000", answer());
        assertFalse(pinpadShown());
        assertEquals("the device's EOT was taken", 0, driver.read(new byte[1], 1, 300));
    }

    @Test
    public void otherCkeIsLeftToTheDeviceAndAnEndingEventCommandHidesThePinpad() throws Exception {
        // With keys off (0100), the pinpad stays hidden and the device keeps the CKE open until
        // the host's CAN, which it ends with EOT.
        write(PPCompHost.frame("CKE0040100"));
        assertEquals(PinPadCtrl.ACK, ctrl());
        assertFalse(pinpadShown());
        assertFalse(driver.readSyn(300).complete);
        write(PinPadCtrl.CAN);
        assertEquals(PinPadCtrl.EOT, ctrl());

        write(PPCompHost.frame("CKE0041000"));
        ctrl();
        driver.readSyn(300);
        // Ending a keys-only CKE with CAN gives EOT but leaves the pinpad shown. The following GOC
        // hides it, even though its answer carries status 010.
        write(PinPadCtrl.CAN);
        assertEquals(PinPadCtrl.EOT, ctrl());
        assertTrue(pinpadShown());

        write(PPCompHost.frame("GOC"));
        assertEquals(PinPadCtrl.ACK, ctrl());
        assertEquals("GOC010000", answer());
        assertFalse(pinpadShown());
    }

    @Test
    public void frameWhoseCrcComesInALaterChunkIsReadWithoutLosingIt() {
        byte[] f = PPCompHost.frame("OPN000");
        ArrayDeque<byte[]> chunks = new ArrayDeque<>(Arrays.asList(Arrays.copyOf(f, f.length - 2), Arrays.copyOfRange(f, f.length - 2, f.length)));
        // The anonymous subclass stands in for the device calls. Every send is accepted whole, and
        // each receive returns the next chunk, then 0 once none are left.
        PinPadDriverLibAposPax split = new PinPadDriverLibAposPax(activity, null, false) {
            public PinPadDriverFeatures getFeatures() { return null; }
            public int diretoEnviaComando(byte[] data, int len) { return len; }
            public int diretoRecebeResposta(byte[] data, long timeoutMS) {
                byte[] c = chunks.poll();
                if (c == null) return 0;
                System.arraycopy(c, 0, data, 0, c.length);
                return c.length;
            }
            public void ppFragmentHidePinpad() { }
            public void ppFragmentShowPinpadFuncOnly() { }
            public int ppFragmentGetKey() { return 1; }
        };
        assertTrue(split.readSyn(1000).complete);
        // readData stops at the ETB it has, neither waiting for nor dropping the CRC. The later
        // read then returns the CRC from the second chunk.
        assertArrayEquals(Arrays.copyOf(f, f.length - 2), split.readData(100).data);
        byte[] crc = new byte[2];
        assertEquals(2, split.read(crc, 2, 1000));
        assertArrayEquals(Arrays.copyOfRange(f, f.length - 2, f.length), crc);
    }

    @Test
    public void keymapIsCopiedFromTheAssetsOnlyWhenMissing() throws Exception {
        // A temporary zip holding assets/keymap.dat, added as an asset path, supplies the asset
        // that the driver's constructor copies into the files directory.
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/keymap.dat"));
            zip.write("asset".getBytes(ISO_8859_1));
        }
        activity.getAssets().addAssetPath(apk.getPath());
        File keymap = new File(activity.getFilesDir(), "keymap.dat");
        assertFalse(keymap.exists());

        new PinPadDriverLibPax(activity, null, false);
        assertEquals("asset", new String(Files.readAllBytes(keymap.toPath()), ISO_8859_1));

        Files.write(keymap.toPath(), "own".getBytes(ISO_8859_1));
        new PinPadDriverLibPax(activity, null, false);
        assertEquals("own", new String(Files.readAllBytes(keymap.toPath()), ISO_8859_1));
    }
}
