/*
 * Stand-in for a terminal's built-in pinpad that speaks the ABECS protocol itself, reached through
 * the terminal's direct API, which only sends bytes to it and receives bytes from it. The direct
 * driver (PinPadDriverLibPax) forwards the host's frames here. Not part of the library.
 */
package stub.abecs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AbecsDevice {
    private static final byte ACK = 0x06, NAK = 0x15, EOT = 0x04, CAN = 0x18, DC3 = 0x13, SYN = 0x16, ETB = 0x17;
    private static final int ST_OK = 0, ST_INVCALL = 10, ST_INVPARM = 11;
    /** GIN "00": manufacturer (20), model (19), contactless (1), firmware (20), ABECS version (4), application (16). */
    private static final String INFO = String.format(Locale.ENGLISH, "%-20s%-19s%-1s%-20s%-4s%-16s",
            "STAND-IN", "ABECS DEVICE", " ", "1.0", "2.12", "1.0");

    /** What the device has sent and the host has not received yet, one transmission each. */
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private byte[] lastReply;

    /** Sends len bytes to the device: a frame, or a lone CAN or NAK. Returns the bytes taken. */
    public synchronized int send(byte[] data, int len) {
        if (len == 1 && data[0] == CAN) {
            out.add(new byte[]{EOT}); // a blocking command (CKE) ends
        } else if (len == 1 && data[0] == NAK) {
            if (lastReply != null) out.add(lastReply);
        } else {
            String body = unframe(data, len);
            if (body == null) {
                out.add(new byte[]{NAK});
            } else {
                out.add(new byte[]{ACK});
                lastReply = reply(body);
                if (lastReply != null) out.add(lastReply);
            }
        }
        return len;
    }

    /** Waits up to timeoutMs for the device's next transmission; copies it to buf, returns its length (0: none). */
    public int receive(byte[] buf, long timeoutMs) {
        try {
            byte[] b = out.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (b == null) return 0;
            int n = Math.min(b.length, buf.length);
            System.arraycopy(b, 0, buf, 0, n);
            return n;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    /** The reply frame to a command body, or null while the command waits for an event (CKE). */
    private static byte[] reply(String body) {
        String name = body.length() < 3 ? body : body.substring(0, 3);
        List<String> p = params(body.substring(name.length()));
        String data = "";
        int status;
        switch (name) {
            case "OPN":
                status = p != null ? ST_OK : ST_INVPARM;
                break;
            case "CLO":
            case "DSP":
                status = p != null && (p.isEmpty() || p.get(0).length() <= 32) ? ST_OK : ST_INVPARM;
                break;
            case "GIN":
                // Only GIN with index 00 is answered; every other index gets status 11 here,
                // although the ABECS protocol also defines indexes that ask for acquirer-specific
                // information.
                status = p != null && p.size() == 1 && p.get(0).equals("00") ? ST_OK : ST_INVPARM;
                if (status == ST_OK) data = INFO;
                break;
            case "CKE":
                return null; // no card or key event here: only CAN ends it
            default:
                status = ST_INVCALL;
        }
        return frame(String.format(Locale.ENGLISH, "%s%03d%03d%s", name, status, data.length(), data));
    }

    /** Splits 3-digit-length-prefixed fields; null when malformed. */
    private static List<String> params(String s) {
        List<String> rv = new ArrayList<>();
        try {
            for (int pos = 0; pos < s.length(); pos += 3 + rv.get(rv.size() - 1).length()) {
                rv.add(s.substring(pos + 3, pos + 3 + Integer.parseInt(s.substring(pos, pos + 3))));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return rv;
    }

    /** The unescaped body of SYN body ETB CRC(2), or null when the frame or its CRC is wrong. */
    private static String unframe(byte[] data, int len) {
        if (len < 5 || data[0] != SYN || data[len - 3] != ETB) return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 1; i < len - 3; i++) {
            body.write(data[i] == DC3 ? data[++i] - 0x20 : data[i]);
        }
        byte[] b = body.toByteArray();
        int crc = crc16(b);
        if ((byte) (crc >> 8) != data[len - 2] || (byte) crc != data[len - 1]) return null;
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static byte[] frame(String body) {
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(SYN);
        for (byte x : b) {
            if (x == DC3 || x == SYN || x == ETB) {
                f.write(DC3);
                f.write(x + 0x20);
            } else {
                f.write(x);
            }
        }
        f.write(ETB);
        int crc = crc16(b);
        f.write(crc >> 8);
        f.write(crc);
        return f.toByteArray();
    }

    /** CRC-16, polynomial 0x1021, initial 0, over b and then ETB. */
    private static int crc16(byte[] b) {
        int crc = 0;
        for (int i = 0; i <= b.length; i++) {
            crc ^= ((i < b.length ? b[i] : ETB) & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
