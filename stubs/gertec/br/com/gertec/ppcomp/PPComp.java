/*
 * Stand-in for PPComp of the Gertec PPComp SDK (br.com.gertec.ppcomp): the device's built-in
 * pinpad, kept in memory. Written from the calls in PPCompLib and PPFragmentGpos700. Keys come from
 * the on-screen buttons handed to PP_SetKbd; a card is presented with presentCard() (example,
 * tests). Errors are PPComp codes: 10 call out of order, 11 invalid parameter, 13 cancelled,
 * 43 no card. Layouts of the answers:
 *   GCR: card type(2: 00 magnetic, 03 chip) chip status(1) application type and acquirer(4)
 *        track 1 (2+76) track 2 (2+37) track 3 (3+104) PAN (2+19) PAN sequence(2) label(16)
 *        service code(3) holder name(26) expiry YYMMDD(6).
 *   GOC: decision(1: 0 approved offline, 2 go online) signature(1) PIN offline(1) TLV(3+var);
 *   FNC: decision(1: 0 approved, 1 declined) TLV(3+var); GPN: PIN block(16) KSN(20);
 *   CKE: event(2: 00 key + code(2), 01 magnetic card + tracks, 02 chip in, 03 chip out).
 */
package br.com.gertec.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

public class PPComp {
    private static final Object LOCK = new Object();
    private static final String[] KERNELS = {"2.2.1", "4.0.2", "3.1.1", "1.4", "1.5", "1.0.2", "1.0"};

    // The card in front of the device (track2 null: none).
    private static boolean chip;
    private static String track1, track2;
    private static String[] apps;

    private final Context context;
    private IPPCompDSPCallbacks dsp;
    private boolean open;
    private String op, opIn, opOut, lastGcr, prompt;   // running command, its input and answer
    private int key = -1, min, max, ksnCounter;
    private final StringBuilder pin = new StringBuilder();
    private boolean notified, chipIn, chipDone;
    private final Map<String, String> emv = new HashMap<>();
    private final Map<String, String> timestamps = new HashMap<>();
    private final Map<String, List<String>> tables = new HashMap<>();
    private String loadAcq, loadTs, params;
    private List<String> loadRecs;

    public PPComp(Context context) {
        this.context = context;
    }

    /** Presents a card; track1 may be null, apps are the chip's applications. */
    public static void presentCard(boolean isChip, String t1, String t2, String... appLabels) {
        synchronized (LOCK) {
            chip = isChip;
            track1 = t1;
            track2 = t2;
            apps = appLabels;
            LOCK.notifyAll();
        }
    }

    public static void removeCard() {
        presentCard(false, null, null);
    }

    private static PPCompException err(int code) {
        return new PPCompException(code);
    }

    private void start(String cmd, String in) throws PPCompException {
        if (!open) throw err(10);
        synchronized (LOCK) {
            op = cmd;
            opIn = in;
            key = -1;
        }
    }

    private String take(String cmd) throws PPCompException {
        if (!open || !cmd.equals(op)) throw err(10);
        op = null;
        return opOut;
    }

    private void waitFor(BooleanSupplier ready) throws PPCompException {
        synchronized (LOCK) {
            if (!ready.getAsBoolean()) {
                try {
                    LOCK.wait(50);
                } catch (InterruptedException e) {
                    // Polled again.
                }
            }
            if (!ready.getAsBoolean()) throw new PPCompProcessingException();
        }
    }

    private void show(String msg, long flags) {
        if (dsp == null) return;
        if (msg.trim().isEmpty()) dsp.Clear();
        else dsp.Text(flags, msg, "");
    }

    public void PP_SetDspCallbacks(IPPCompDSPCallbacks callbacks) {
        dsp = callbacks;
    }

    public void PP_SetKbd(Button b1, Button b2, Button b3, Button b4, Button b5, Button b6,
                          Button b7, Button b8, Button b9, Button b0, Button cancel,
                          Button confirm, Button clear, Activity activity) {
        Button[] digits = {b0, b1, b2, b3, b4, b5, b6, b7, b8, b9};
        for (int i = 0; i < 10; i++) {
            final char d = (char) ('0' + i);
            digits[i].setOnClickListener(v -> press(d, -1));
        }
        cancel.setOnClickListener(v -> press('\0', 13));
        confirm.setOnClickListener(v -> press('\0', 0));
        clear.setOnClickListener(v -> press('\0', 8));
    }

    // A digit (fkey -1) or a function key: 0 confirm, 8 clear, 13 cancel.
    private void press(char digit, int fkey) {
        String entry = null;
        synchronized (LOCK) {
            if ("GPN".equals(op) && key < 0) {
                if (fkey < 0) {
                    if (pin.length() < max) pin.append(digit);
                } else if (fkey == 8) {
                    pin.setLength(0);
                } else if (fkey == 13 || pin.length() >= min) {
                    key = fkey;
                }
                entry = "*".repeat(pin.length());
            } else if (fkey >= 0) {
                key = fkey;
            }
            LOCK.notifyAll();
        }
        if (entry != null && dsp != null) dsp.Text(0x200, prompt, entry);
    }

    public void PP_Open() throws PPCompException {
        open = true;
    }

    public void PP_Close(String msg) throws PPCompException {
        if (!open) throw err(10);
        op = null;
        show(msg, 0x100);
        open = false;
    }

    public void PP_Abort() throws PPCompException {
        synchronized (LOCK) {
            op = null;
            LOCK.notifyAll();
        }
    }

    public String PP_GetInfo(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d\\d")) throw err(11);
        if (in.equals("00")) {
            return String.format("%-20s%-19s%s%-20.20s%-4s%-16s%-20.20s", "GERTEC", "GPOS700", "1",
                    "ANDROID " + android.os.Build.VERSION.RELEASE, "1.08", "PPCOMP 1.0",
                    android.os.Build.ID);
        }
        // Acquirer information; this device leaves the contactless kernel fields (10-19) empty.
        return String.format("%-10s%10s%-20s", "EMV 4.3", "", "ACQUIRER " + in);
    }

    /** 18-character slots: number(2) length(2) version(14). */
    public String PP_GetCtlsVersion() throws PPCompException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < KERNELS.length; i++) {
            sb.append(String.format("%02d%02d%-14s", i + 1, KERNELS[i].length(), KERNELS[i]));
        }
        return sb.toString();
    }

    public void PP_Display(String msg) throws PPCompException {
        if (!open) throw err(10);
        show(msg, 0x100);
    }

    public void PP_DisplayEx(String msg) throws PPCompException {
        if (!open) throw err(10);
        show(msg, 0x1000);
    }

    public void PP_StartGetKey() throws PPCompException {
        start("GKY", null);
    }

    public int PP_GetKey() throws PPCompException {
        if (!"GKY".equals(op)) throw err(10);
        waitFor(() -> key >= 0);
        op = null;
        return key;
    }

    /** method(1) key index(2) working key(32) PAN length(2) PAN entries(1) min(2) max(2) message. */
    public void PP_StartGetPIN(String in) throws PPCompException {
        if (!open) throw err(10);
        try {
            // Only the PAN, key index, length limits and message are read from the input. The
            // method and the working key are ignored, although the real library uses them to
            // encrypt the PIN block that PP_GetPIN returns.
            int n = Integer.parseInt(in.substring(35, 37));
            emv.put("PAN", in.substring(37, 37 + n));
            emv.put("KEYIDX", in.substring(1, 3));
            min = Integer.parseInt(in.substring(38 + n, 40 + n));
            max = Integer.parseInt(in.substring(40 + n, 42 + n));
            prompt = in.substring(42 + n).trim();
        } catch (RuntimeException e) {
            throw err(11);
        }
        start("GPN", in);
        pin.setLength(0);
        notified = false;
        dsp.Text(0x200, prompt, "");
    }

    public String PP_GetPIN() throws PPCompException {
        if (!"GPN".equals(op)) throw err(10);
        if (!notified) {
            notified = true;
            throw new PPCompNotifyException(prompt);
        }
        waitFor(() -> key >= 0);
        op = null;
        if (key == 13) throw err(13);
        // ISO 9564 format 0, in clear: PIN field XOR the 12 PAN digits before the check digit.
        String pan = emv.get("PAN");
        String field = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
        String panField = "0000" + ("000000000000" + pan.substring(0, pan.length() - 1)).substring(pan.length() - 1);
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            block.append(Integer.toHexString(Character.digit(field.charAt(i), 16)
                    ^ Character.digit(panField.charAt(i), 16)).toUpperCase());
        }
        return block + ksn(emv.get("KEYIDX"));
    }

    private String ksn(String keyIdx) {
        // The KSN here is a fixed FFFF, the key index and a per-instance counter, whereas a real
        // DUKPT KSN starts from the key serial number loaded with the key.
        return String.format("FFFF%s%014X", keyIdx, ++ksnCounter);
    }

    /** Enables keys(1) magnetic card(1) chip in(1) chip out(1), each 0 or 1. */
    public void PP_StartCheckEvent(String in) throws PPCompException {
        if (!in.matches("[01]{4}.*")) throw err(11);
        start("CKE", in);
        chipIn = chip && track2 != null;
    }

    public String PP_CheckEvent() throws PPCompException {
        if (!"CKE".equals(op)) throw err(10);
        final String in = opIn;
        final String[] event = new String[1];
        waitFor(() -> (event[0] = in.charAt(0) == '1' && key >= 0 ? String.format("00%02d", key)
                : in.charAt(1) == '1' && track2 != null && !chip ? "01" + tracks()
                : in.charAt(2) == '1' && chip && track2 != null && !chipIn ? "02"
                : in.charAt(3) == '1' && chipIn && (track2 == null || !chip) ? "03" : null) != null);
        op = null;
        return event[0];
    }

    private static String tracks() {
        String t1 = track1 == null ? "" : track1;
        return String.format("%02d%-76s%02d%-37s000%-104s", t1.length(), t1, track2.length(), track2, "");
    }

    public void PP_StartRemoveCard(String msg) throws PPCompException {
        start("RMC", msg);
        show(msg, 0x100);
    }

    public void PP_RemoveCard() throws PPCompException {
        if (!"RMC".equals(op)) throw err(10);
        waitFor(() -> track2 == null || !chip);
        op = null;
    }

    /** application type(2) acquirer(2) amount(12) date(6) time(6) table version(10) ... */
    public void PP_StartGetCard(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d{16}.*")) throw err(11);
        lastGcr = in;
        start("GCR", in);
    }

    public void PP_ResumeGetCard() throws PPCompException {
        if (lastGcr == null) throw err(10);
        start("GCR", lastGcr);
    }

    public String PP_GetCard() throws PPCompException {
        if (!"GCR".equals(op)) throw err(10);
        waitFor(() -> track2 != null);
        String app = "";
        if (chip && apps.length > 0) {
            int sel = 0;
            if (apps.length > 1) {
                AtomicLong flags = new AtomicLong();
                dsp.MenuStart("SELECIONE", flags);
                sel = dsp.MenuShow(flags.get(), Arrays.asList(apps), 0);
            }
            if (sel < 0 || sel >= apps.length) {
                op = null;
                throw err(13);
            }
            app = apps[sel];
        }
        String pan = track2.substring(0, track2.indexOf('='));
        String rest = track2.substring(pan.length() + 1);
        String[] t1 = track1 == null ? new String[0] : track1.split("\\^");
        emv.put("5A", pan + (pan.length() % 2 == 0 ? "" : "F"));
        emv.put("57", track2Equivalent());
        op = null;
        chipDone = false;
        return String.format("%02d0%s", chip ? 3 : 0, opIn.substring(0, 4)) + tracks()
                + String.format("%02d%-19s00%-16s%s%-26s%s31", pan.length(), pan, app,
                rest.substring(4, 7), t1.length > 1 ? t1[1] : "", rest.substring(0, 4));
    }

    private static String track2Equivalent() {
        return (track2 + (track2.length() % 2 == 0 ? "" : "F")).replace('=', 'D');
    }

    /** in: amount(12) ...; tags: hex tag list of the TLV answer. */
    public void PP_StartGoOnChip(String in, String tags, String optTags) throws PPCompException {
        if (!open || !chip || track2 == null || !emv.containsKey("5A")) throw err(10);
        try {
            long amount = Long.parseLong(in.substring(0, 12));
            emv.put("9F02", String.format("%012d", amount));
            // A real kernel decides from the card's answer and the terminal's risk parameters.
            // Here any nonzero amount asks to go online and a zero amount is approved offline.
            opOut = (amount > 0 ? "2" : "0") + "00" + tlv(tags);
        } catch (RuntimeException e) {
            throw err(11);
        }
        start("GOC", in);
        chipDone = true;
    }

    public String PP_GoOnChip() throws PPCompException {
        if (track2 == null) throw err(43);
        return take("GOC");
    }

    /** in: comm status(1: 0 connected) issuer type(1) ARC(2) ...; tags as in GOC. */
    public String PP_FinishChip(String in, String tags) throws PPCompException {
        if (!open || !chipDone) throw err(10);
        try {
            String arc = in.substring(2, 4);
            emv.put("8A", String.format("%02X%02X", (int) arc.charAt(0), (int) arc.charAt(1)));
            chipDone = false;
            // Approval here depends only on the host's communication status and ARC, whereas with
            // a real card the second GENERATE AC decides.
            return (in.charAt(0) == '0' && arc.equals("00") ? "0" : "1") + tlv(tags);
        } catch (RuntimeException e) {
            throw err(11);
        }
    }

    // TLV of the requested tags that the card and the transaction have, with a 3-digit length.
    private String tlv(String tags) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tags.length(); ) {
            int n = (Integer.parseInt(tags.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = tags.substring(i, i += n).toUpperCase(), v = emv.get(tag);
            if (v != null) out.append(tag).append(String.format("%02X", v.length() / 2)).append(v);
        }
        return String.format("%03d", out.length()) + out;
    }

    public void PP_ChangeParameter(String in) throws PPCompException {
        if (!open) throw err(10);
        if (in.trim().isEmpty()) throw err(11);
        // The parameters are only stored and nothing reads them, so this call changes no behaviour
        // here, unlike in the real library.
        params = in;
    }

    private static String des(String key, String data) throws PPCompException {
        try {
            // The working key is used in clear as a double-length TDES key and the key index is
            // never read. The real library instead decrypts the working key under the master key
            // that the index selects.
            String k = key + key.substring(0, 16);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(k), "DESede"));
            StringBuilder sb = new StringBuilder();
            for (byte b : c.doFinal(hex(data))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw err(40);
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** method(1) key index(2) working key(32) data(16), hex; answers the data under the key. */
    public String PP_EncryptBuffer(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d{3}[0-9A-Fa-f]{48}")) throw err(11);
        return des(in.substring(3, 35), in.substring(35));
    }

    /** method(1) key index(2) working key(32); answers the key's check value. */
    public String PP_DefineWKPAN(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d{3}[0-9A-Fa-f]{32}")) throw err(11);
        return des(in.substring(3, 35), "0000000000000000").substring(0, 6);
    }

    /** method(1) key index(2); answers the next KSN. */
    public String PP_GetDUKPT(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d{3}")) throw err(11);
        return ksn(in.substring(1, 3));
    }

    /** acquirer(2) timestamp(10). */
    public void PP_TableLoadInit(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d{12}")) throw err(11);
        loadAcq = in.substring(0, 2);
        loadTs = in.substring(2);
        loadRecs = new ArrayList<>();
    }

    public void PP_TableLoadRec(String in) throws PPCompException {
        if (!open || loadRecs == null) throw err(10);
        if (in.isEmpty()) throw err(11);
        loadRecs.add(in);
    }

    public void PP_TableLoadEnd() throws PPCompException {
        if (!open || loadRecs == null) throw err(10);
        // Loaded tables are only kept, and no other method reads them. GCR and GOC therefore
        // behave the same whatever was loaded, unlike the real library, which takes application
        // and kernel parameters from them.
        tables.put(loadAcq, loadRecs);
        timestamps.put(loadAcq, loadTs);
        loadRecs = null;
    }

    /** acquirer(2); answers the timestamp of its tables, zeros when none are loaded. */
    public String PP_GetTimeStamp(String in) throws PPCompException {
        if (!open) throw err(10);
        if (!in.matches("\\d\\d")) throw err(11);
        String ts = timestamps.get(in);
        return ts == null ? "0000000000" : ts;
    }

    /** command(3) and its input: one of GIN, GTS, GDU, ENB, DWK run as a generic command. */
    public void PP_StartGenericCmd(String in) throws PPCompException {
        if (!open) throw err(10);
        String cmd = in.length() < 3 ? "" : in.substring(0, 3), data = in.substring(cmd.length());
        switch (cmd) {
            case "GIN": opOut = PP_GetInfo(data); break;
            case "GTS": opOut = PP_GetTimeStamp(data); break;
            case "GDU": opOut = PP_GetDUKPT(data); break;
            case "ENB": opOut = PP_EncryptBuffer(data); break;
            case "DWK": opOut = PP_DefineWKPAN(data); break;
            default: throw err(11);
        }
        start("GEN", in);
    }

    public String PP_GenericCmd() throws PPCompException {
        return take("GEN");
    }

    /** slot(1) APDU length(3) APDU(hex); answers length(3) and the response APDU. */
    public void PP_StartChipDirect(String in) throws PPCompException {
        if (!open) throw err(10);
        String apdu;
        try {
            apdu = in.substring(4, 4 + Integer.parseInt(in.substring(1, 4)));
        } catch (RuntimeException e) {
            throw err(11);
        }
        if (!apdu.matches("([0-9A-Fa-f]{2}){4,}")) throw err(11);
        if (!chip || track2 == null) throw err(43);
        // READ RECORD gives the record with the track 2 equivalent; other instructions are
        // not supported by the card.
        String t2 = track2Equivalent();
        String resp = apdu.substring(2, 4).equalsIgnoreCase("B2")
                ? String.format("70%02X57%02X%s9000", t2.length() / 2 + 2, t2.length() / 2, t2) : "6D00";
        opOut = String.format("%03d", resp.length()) + resp;
        start("CHP", in);
    }

    public String PP_ChipDirect() throws PPCompException {
        return take("CHP");
    }
}
