/*
 * Drives PinPadDriverLib through PPCompHost as a host would. It covers framing control bytes, a
 * command still processing when it starts, and the main commands, with cards, keys and errors
 * simulated through PPComp. Commands that wait on a card or key go out with send, which returns
 * null, or a notification frame for GPN, while the command runs. The answer is then read with
 * reply(timeout) after the event is simulated; call sends a command and reads its answer at once.
 * After each test any card is removed, the session is closed, and the static pinpad flag is
 * cleared.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.PPCompHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.gertec.ppcomp.PPComp;

@RunWith(RobolectricTestRunner.class)
public class PinPadDriverLibPPCompTest {
    /**
     * Key value placed in the GPN, ENB and DWK bodies.
     */
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    private PPCompHost host;

    @Before
    public void open() {
        host = new PPCompHost();
        assertEquals("OPN000000", host.call("OPN"));
    }

    @After
    public void close() {
        PPComp.removeCard();
        host.call("CLO", "");
        PPFragment.setPinpadVisible(false);
    }

    @Test
    public void framing() {
        // A lone NAK makes the last reply readable again, without its ACK.
        assertEquals("GIN000100GERTEC", host.call("GIN", "00").substring(0, 15));
        host.driver.write(new byte[] {PinPadCtrl.NAK});
        // reply(0) reads without waiting and gets the same GIN answer again.
        assertEquals("GIN000100GERTEC", host.reply(0).substring(0, 15));
        // A lone CAN aborts the running command and is answered EOT.
        assertNull(host.send("GCR", GCR_IN));
        // write returns the number of bytes it took, 1 here.
        assertEquals(1, host.driver.write(new byte[] {PinPadCtrl.CAN}));
        assertEquals(Byte.valueOf(PinPadCtrl.EOT), host.driver.readCtrl(0).data);
        // This frame makes write throw an Error instead of returning a count.
        assertThrows(Error.class, () -> host.driver.write(new byte[] {PinPadCtrl.SYN, 'O', 'P', 'N', PinPadCtrl.ETB, 0}));
    }

    @Test
    public void commandStillProcessingAtStartIsAckedThenPolled() {
        // A driver whose start always reports processing and whose poll finishes on its second
        // call, used to check that the ACK does not wait for the result.
        PinPadDriverLib lib = new PinPadDriverLib() {
            int polls;
            public PinPadDriverFeatures getFeatures() { return null; }
            int abortCmd() { return 0; }
            CmdResult startCmd(String cmd, byte[] data) { return new CmdResult(StCode.PP_PROCESSING); }
            CmdResult checkBlockingCmd(String cmd, StringBuffer out) {
                // polls counts poll calls: the first returns PP_PROCESSING, the second ST_OK with
                // data AB and complete set.
                return ++polls < 2 ? new CmdResult(StCode.PP_PROCESSING) : new CmdResult(StCode.ST_OK, new StringBuffer("AB"), true);
            }
        };
        lib.write(frame("GKY"));
        // The frame is acknowledged at once although the command hasn't finished.
        assertEquals(Byte.valueOf(PinPadCtrl.ACK), lib.readCtrl(0).data);
        // readSyn waits up to 1000 ms while the driver keeps polling.
        assertTrue(lib.readSyn(1000).complete);
        // The reply frame carries the command with status 000 and the data AB.
        assertArrayEquals(frame("GKY000", "AB"), lib.readData(0).data);
    }

    @Test
    public void getInfoFillsKernelVersionsAndCloseHidesPinpad() {
        // Drops the nine-character prefix of command, status and length.
        String info = host.call("GIN", "03").substring(9);
        assertEquals("EMV 4.3   311 4.01.5", info.substring(0, 20));
        // GIN 03 also stores version strings on the CliSiTefI singleton.
        assertEquals("3.1.1", CliSiTefI.getInstance().mastercardVersion);
        assertEquals("1.0", CliSiTefI.getInstance().dualVersion);
        assertNull(host.send("GKY"));
        // A waiting GKY leaves the pinpad shown until CLO hides it.
        assertTrue(PPFragment.getPinpadVisible());
        assertEquals("CLO000000", host.call("CLO", "ATE LOGO"));
        assertEquals(false, PPFragment.getPinpadVisible());
    }

    @Test
    public void getKeyAnswersOnScreenKey() {
        assertNull(host.send("GKY"));
        host.keys(CLEAR);
        // Clear gives status 008 with a zero length.
        assertEquals("GKY008000", host.reply(5000));
    }

    @Test
    public void getPinNotifiesThenAnswersPinBlock() {
        // GPN first answers with an NTM frame carrying the prompt; the PIN is then typed on
        // screen.
        assertEquals("NTM000006SENHA:", host.send("GPN", "301" + KEY + "16" + PAN + "10412SENHA:"));
        host.keys("1", "2", "3", "4");
        // Each digit shows as an asterisk on a second line under the prompt.
        assertEquals("SENHA:\n****", host.display());
        host.keys(OK);
        assertEquals("GPN000036041225EEEEEEEEEE", host.reply(5000).substring(0, 25));
    }

    @Test
    public void getCardPollsUntilCardPresentedAndResumes() {
        assertNull(host.send("GCR", GCR_IN));
        // No answer arrives within 300 ms while no card is present.
        assertNull(host.reply(300));
        PPComp.presentCard(false, TRACK1, TRACK2);
        String card = host.reply(5000);
        assertEquals("GCR000305" + "00" + "0" + "0000" + "40" + TRACK1, card.substring(0, 58));
        // A plain GCR afterwards returns the same card data again.
        assertEquals(card, host.call("GCR"));
    }

    @Test
    public void chipCardGoOnChipFinishChipAndRemoveCard() {
        PPComp.presentCard(true, null, TRACK2, "CREDITO");
        // The two characters after the nine-character header read 03 for this chip card.
        assertEquals("03", host.call("GCR", GCR_IN).substring(9, 11));
        assertEquals("GOC0000442000385A08" + PAN + "9F0206000000001000",
                host.call("GOC", "000000001000000000000000", "5A9F02", ""));
        assertEquals("FNC00001200088A023030", host.call("FNC", "0000", "8A"));
        // RMC waits until the card is removed.
        assertNull(host.send("RMC", "RETIRE O CARTAO"));
        PPComp.removeCard();
        assertEquals("RMC000000", host.reply(5000));
    }

    @Test
    public void checkEventAnswersMagneticCard() {
        assertNull(host.send("CKE", "0100"));
        PPComp.presentCard(false, TRACK1, TRACK2);
        assertEquals("CKE000226" + "0140" + TRACK1, host.reply(5000).substring(0, 53));
    }

    @Test
    public void tableLoadKeepsTimestamp() {
        assertEquals("TLI000000", host.call("TLI", "012612150001"));
        assertEquals("TLR000000", host.call("TLR", "0011A0000000031010"));
        assertEquals("TLE000000", host.call("TLE"));
        // GTS returns the timestamp given to TLI for acquirer 01: "012612150001" yields
        // 2612150001.
        assertEquals("GTS0000102612150001", host.call("GTS", "01"));
    }

    @Test
    public void encryptDukptAndWorkingKey() {
        assertEquals("ENB000016", host.call("ENB", "301" + KEY + "0000000000000000").substring(0, 9));
        assertEquals("GDU000020FFFF01", host.call("GDU", "301").substring(0, 15));
        assertEquals("DWK000006", host.call("DWK", "301" + KEY).substring(0, 9));
    }

    @Test
    public void genericAndChipDirectCommands() {
        // GEN carries another command, here GIN 00, and returns that command's answer.
        assertEquals("GEN000100GERTEC", host.call("GEN", "GIN00").substring(0, 15));
        PPComp.presentCard(true, null, TRACK2);
        assertEquals("CHP000043040" + "70105" + "70E" + PAN + "D281210100009000",
                host.call("CHP", "000800B2010C"));
    }

    @Test
    public void deviceErrorComesBackAsStatus() {
        assertEquals("GIN011000", host.call("GIN", "0X"));
        // An empty tag list makes GOC answer 010 with no length field.
        assertEquals("GOC010", host.call("GOC", "000000001000000000000000", "", ""));
        assertEquals("CHP043", host.call("CHP", "000800B2010C"));
        assertEquals("NTM000006SENHA:", host.send("GPN", "301" + KEY + "16" + PAN + "10412SENHA:"));
        host.keys(CANCEL);
        // Cancel during PIN entry ends GPN with status 013.
        assertEquals("GPN013000", host.reply(5000));
    }
}
