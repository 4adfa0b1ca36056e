/*
 * Maps ABECS three-digit status numbers to named constants and back, through a map filled when the
 * enum loads. This lets a reply's status field become a constant in one lookup, with ST_UNKNOWN as
 * the catch-all for any number not listed.
 */
package br.com.jaldazo.sitef.android;

import java.util.HashMap;
import java.util.Map;

/**
 * ABECS status codes returned in the 3-digit status field of a response.
 */
enum StCode {
    /**
     * Returned by valueOf(int) for any code with no constant.
     */
    ST_UNKNOWN      (-1),

    ST_OK           (0),
    PP_PROCESSING   (1),
    PP_NOTIFY       (2),
    ST_F1           (4),
    ST_F2           (5),
    ST_F3           (6),
    ST_F4           (7),
    ST_BACKSP       (8),
    ST_INVCALL      (10),
    ST_INVPARM      (11),
    ST_TIMEOUT      (12),
    ST_CANCEL       (13),
    ST_MANDAT       (19),
    ST_TABVERDIF    (20),
    ST_TABERR       (21),
    ST_INTERR       (40),
    ST_MCDATAERR    (41),
    ST_ERRKEY       (42),
    ST_NOCARD       (43);

    /**
     * Includes ST_UNKNOWN under -1, so valueOf(-1) also gives ST_UNKNOWN.
     */
    private static final Map<Integer, StCode> map = new HashMap<>();

    static {
        for (StCode e : values()) {
            map.put(e.code(), e);
        }
    }

    /**
     * Never returns null: a code with no constant gives ST_UNKNOWN.
     */
    static public StCode valueOf(int code) {
        // Checks containsKey first, so an unmapped code such as 3 or 9 falls through to ST_UNKNOWN
        // instead of null.
        if (map.containsKey(code)) {
            return map.get(code);
        }
        return StCode.ST_UNKNOWN;
    }

    private final int code;

    private StCode(int code) {
        this.code = code;
    }

    public int code() {
        return this.code;
    }
}
