/*
 * The frame start and end constants are aliases of SYN and ETB. The CRC here uses the same
 * polynomial, start value and bytes as the one the example computes over body and ETB, so a frame
 * built either way carries the same check value.
 */
package br.com.jaldazo.sitef.android;

/**
 * ABECS control bytes and frame helpers shared by the drivers.
 */
public final class PinPadCtrl {

    static final byte EOT = 0x04;
    static final byte ACK = 0x06;
    static final byte DC3 = 0x13;
    static final byte NAK = 0x15;
    static final byte SYN = 0x16;
    static final byte ETB = 0x17;
    static final byte CAN = 0x18;

    // A frame starts with SYN and its body ends with ETB.
    static final byte IPC_STX = SYN;
    static final byte IPC_ETX = ETB;

    private PinPadCtrl() {}

    /**
     * CRC-16 (polynomial 0x1021, initial value 0) over data[off..off+len), followed by the ETB
     * byte when addEtx is set.
     */
    static short crc16(byte[] data, int off, int len, boolean addEtx) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc = crc16Byte(crc, data[i]);
        }
        if (addEtx) {
            crc = crc16Byte(crc, IPC_ETX);
        }
        // The cast keeps 16 bits but makes values above 0x7FFF negative. Mask with 0xFFFF before
        // using the result as an unsigned number.
        return (short) crc;
    }

    private static int crc16Byte(int crc, byte b) {
        // Each byte enters the high half. Then eight shifts follow, each XORed with 0x1021 when
        // the top bit was set, and the final mask drops bits shifted past 16.
        crc ^= (b & 0xff) << 8;
        for (int bit = 0; bit < 8; bit++) {
            crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    /**
     * Printable ASCII is kept; every other byte is written as its hex value in angle brackets,
     * e.g. {0x16, 'O', 'P', 'N'} gives "<16>OPN".
     */
    static String bcMessageToLogString(byte[] msg) {
        if (msg == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(msg.length);
        for (byte b : msg) {
            if (b >= 0x20 && b < 0x7f) {
                sb.append((char) b);
            } else {
                // Bytes from 0x80 up are printed as two hex digits, e.g. 0xFF gives <FF>.
                sb.append(String.format("<%02X>", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Packs hex digits two per byte: "0A1B" gives {0x0A, 0x1B}. An odd last digit fills the high
     * half of the last byte.
     */
    static byte[] AscToBcd(String asc) {
        byte[] bcd = new byte[(asc.length() + 1) / 2];
        for (int i = 0; i < asc.length(); i++) {
            // Character.digit returns -1 for a non-hex character, and the mask turns that into
            // 0xF. For example, "ABC" gives {0xAB, 0xC0}.
            int nibble = Character.digit(asc.charAt(i), 16) & 0x0f;
            bcd[i / 2] |= (byte) ((i % 2 == 0) ? nibble << 4 : nibble);
        }
        return bcd;
    }
}
