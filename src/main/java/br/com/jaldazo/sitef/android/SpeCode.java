/*
 * Maps each SPE_* input field to its two-byte ABECS parameter id and back. The static block fills
 * a reverse map from id to constant once, when the enum class loads, after every constant exists.
 * Ids are looked up as int, so callers decoding a parameter block get the constant in one step.
 */
package br.com.jaldazo.sitef.android;

import java.util.HashMap;
import java.util.Map;

/**
 * ABECS parameter ids (2 bytes) of the SPE_* input fields.
 */
enum SpeCode {
    SPE_IDLIST      (0x0001),
    SPE_MTHDPIN     (0x0002),
    SPE_MTHDDAT     (0x0003),
    SPE_TAGLIST     (0x0004),
    SPE_EMVDATA     (0x0005),
    SPE_CEXOPT      (0x0006),
    SPE_TRACKS      (0x0007),
    SPE_KEYIDX      (0x0009),
    SPE_WKENC       (0x000A),
    SPE_TIMEOUT     (0x000C),
    SPE_DATAIN      (0x000F),
    SPE_ACQREF      (0x0010),
    SPE_APPTYPE     (0x0011),
    SPE_AIDLIST     (0x0012),
    SPE_AMOUNT      (0x0013),
    SPE_CASHBACK    (0x0014),
    SPE_TRNDATE     (0x0015),
    SPE_TRNTIME     (0x0016),
    SPE_GCXOPT      (0x0017),
    SPE_GOXOPT      (0x0018),
    SPE_FCXOPT      (0x0019),
    SPE_TRMPAR      (0x001A),
    SPE_DSPMSG      (0x001B),
    SPE_ARC         (0x001C),
    SPE_IVCBC       (0x001D),
    SPE_TRNTYPE     (0x0021),
    SPE_TRNCURR     (0x0022),
    SPE_PANMASK     (0x0023);

    private static final Map<Integer, SpeCode> map = new HashMap<>();

    static {
        for (SpeCode e : values()) {
            // Every id listed is distinct, so each entry maps to exactly one constant and none is
            // overwritten.
            map.put(e.code(), e);
        }
    }

    /**
     * Reverse lookup from a parameter id; null for an id with no constant.
     */
    static public SpeCode valueOf(int code) {
        // Overloads the built-in valueOf(String) with an int form. An id with no constant, such as
        // 0x0008 between the listed ones, returns null, so callers must check for it.
        return map.get(code);
    }

    private final int code;

    private SpeCode(int code) {
        this.code = code;
    }

    public int code() {
        return this.code;
    }
}
