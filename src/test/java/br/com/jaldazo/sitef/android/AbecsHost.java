/*
 * Plays the host side of the ABECS serial protocol against an IPinPadDriver in tests. A command is
 * framed with byte stuffing and a CRC, written, and must be ACKed. The host then polls for the
 * reply's SYN, unframes the reply and checks it. params and fields build and parse the parameter
 * blocks carried in command bodies and replies, and hex renders text one byte at a time.
 */
package br.com.jaldazo.sitef.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The host's side of the ABECS frames: builds, sends, polls and reads them, as the native library does. */
class AbecsHost {
    static final byte ACK = 0x06, EOT = 0x04, CAN = 0x18, DC3 = 0x13, SYN = 0x16, ETB = 0x17;
    final IPinPadDriver driver;

    AbecsHost(IPinPadDriver driver) {
        this.driver = driver;
    }

    /**
     * CRC-16 with polynomial 0x1021 and a zero start, computed over the body plus one ETB byte.
     * The loop feeds the ETB as a final extra step when i equals body.length.
     */
    static int crc(byte[] body) {
        int crc = 0;
        for (int i = 0; i <= body.length; i++) {
            crc ^= (i < body.length ? body[i] & 0xff : ETB) << 8;
            // Shifts one bit at a time, xors in the polynomial when the top bit falls out, and
            // masks back to 16 bits.
            for (int j = 0; j < 8; j++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
        }
        return crc;
    }

    static byte[] frame(byte[] body) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(SYN);
        for (byte b : body) {
            // DC3, SYN and ETB inside the body are sent as DC3 followed by the byte plus 0x20, so
            // the only raw ETB is the terminator. For example, SYN 0x16 becomes 0x13 0x36.
            if (b == DC3 || b == SYN || b == ETB) f.write(DC3);
            f.write(b == DC3 || b == SYN || b == ETB ? b + 0x20 : b);
        }
        f.write(ETB);
        // The CRC of the unescaped body, high byte then low. ByteArrayOutputStream.write keeps
        // only the low 8 bits of its int.
        f.write(crc(body) >> 8);
        f.write(crc(body));
        return f.toByteArray();
    }

    /** The reply's body, its SYN, ETB and CRC checked. */
    static String body(byte[] f) {
        assertEquals(SYN, f[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 1;
        // Undoes the escaping up to the raw ETB at index i. A well-formed frame then has exactly
        // two CRC bytes after it, hence length i + 3.
        for (; f[i] != ETB; i++) b.write(f[i] == DC3 ? f[++i] - 0x20 : f[i]);
        assertEquals(i + 3, f.length);
        assertEquals(crc(b.toByteArray()), (f[i + 1] & 0xff) << 8 | f[i + 2] & 0xff);
        return new String(b.toByteArray(), ISO_8859_1);
    }

    void write(String cmd, byte[] data) {
        driver.write(frame((cmd + new String(data, ISO_8859_1)).getBytes(ISO_8859_1)));
        // Every command must be acknowledged within a second before its reply is polled.
        assertEquals(Byte.valueOf(ACK), driver.readCtrl(1000).data);
    }

    /** Polls until the reply comes, and reads it. */
    String reply() {
        // Up to 400 polls of 50 ms, about 20 seconds, before the test fails.
        for (int i = 0; !driver.readSyn(50).complete; i++) assertTrue(i < 400);
        return body(driver.readData(1000).data);
    }

    String send(String cmd, byte[] data) {
        write(cmd, data);
        return reply();
    }

    /** A command of text: its length (3 digits) and the text. */
    String cmd(String cmd, String text) {
        // For example, text ABC is sent as 003ABC after the command name.
        return send(cmd, (String.format("%03d", text.length()) + text).getBytes(ISO_8859_1));
    }

    /** A block of parameters: pairs of id and value (String or byte[]). */
    static byte[] params(Object... idValue) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < idValue.length; i += 2) {
            // Each parameter is a 2-byte id, a 2-byte length, then the value. For example, id
            // 0x0013 with value "100" gives 00 13 00 03 followed by the three characters.
            byte[] v = idValue[i + 1] instanceof String ? ((String) idValue[i + 1]).getBytes(ISO_8859_1) : (byte[]) idValue[i + 1];
            int id = (Integer) idValue[i];
            b.write(id >> 8);
            b.write(id);
            b.write(v.length >> 8);
            b.write(v.length);
            b.write(v, 0, v.length);
        }
        // The whole block is prefixed with its byte count as three decimal digits.
        return (String.format("%03d", b.size()) + new String(b.toByteArray(), ISO_8859_1)).getBytes(ISO_8859_1);
    }

    String abecs(String cmd, Object... idValue) {
        return send(cmd, params(idValue));
    }

    /** The reply's fields (id to value) out of its blocks. */
    static Map<Integer, String> fields(String reply) {
        Map<Integer, String> m = new HashMap<>();
        // Parsing starts at index 6, past the reply's leading command name and status. It then
        // reads length-prefixed blocks until the end.
        for (int p = 6, end; p < reply.length(); ) {
            end = p + 3 + Integer.parseInt(reply.substring(p, p + 3));
            // Inside a block, each field is a 2-byte id and a 2-byte length. These are read from
            // ISO-8859-1 chars, so each char holds one byte value.
            for (p += 3; p < end; p += 4 + (reply.charAt(p + 2) << 8 | reply.charAt(p + 3))) {
                m.put(reply.charAt(p) << 8 | reply.charAt(p + 1), reply.substring(p + 4, p + 4 + (reply.charAt(p + 2) << 8 | reply.charAt(p + 3))));
            }
        }
        return m;
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        // Each char becomes two uppercase hex digits. Text decoded as ISO-8859-1 keeps every char
        // below 0x100, so two digits always suffice.
        for (char c : s.toCharArray()) sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }
}
