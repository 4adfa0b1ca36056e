package br.com.jaldazo.sitef.android;

import br.com.gertec.ppcomp.IPPCompDSPCallbacks;

/**
 * Constantes de display usadas com a GertecPPComp (Gpos700).
 */
interface Gpos700Compat extends IPPCompDSPCallbacks {
    // Flags
    int DSP_F_SHOWIMAGE = 1 << 10;  // 0x400

    /**
     * The icon code fills the low byte and is a single value, not a set of bits: test it as (flags
     * & DSP_F_ICONMASK) == DSP_F_ICOERROR.
     */
    int DSP_F_ICONMASK = 0xFF;
    int DSP_F_ICORMC = 1;
    int DSP_F_ICOPCRD = 2;
    int DSP_F_ICOCTLS = 3;
    int DSP_F_ICOERROR = 4;
    int DSP_F_ICOSTANIM = 129;
    int DSP_F_ICOANIM = 0x82;

    /**
     * Alignment is a two-bit field at bits 12-13; compare it after masking with DSP_F_ALIGNMASK.
     */
    int DSP_F_ALIGNMASK = 3 << 12;  // 0x3000
    int DSP_F_LEFT = 0;
    int DSP_F_CENTER = 1 << 12;    // 0x1000
    int DSP_F_RIGHT = 2 << 12;    // 0x2000

    int DSP_F_DE_ALIGNMASK = 3 << 14;  // 0xC000
    int DSP_F_DE_LEFT = 0;
    int DSP_F_DE_CENTER = 1 << 14;     // 0x4000
    int DSP_F_DE_RIGHT = 2 << 14;    // 0x8000

    /**
     * The text code is a four-bit field at bits 16-19 holding one value from 1 to 13; compare it
     * after masking.
     */
    int DSP_F_TXTNMASK = 0xf << 16;      // 0xf0000
    int DSP_F_TXTPROCESSING = 1 << 16;   // 0x10000
    int DSP_F_TXTINSSC = 2 << 16;        // 0x20000
    int DSP_F_TXTINSPSC = 3 << 16;       // 0x30000
    int DSP_F_TXTSEL = 4 << 16;          // 0x40000
    int DSP_F_TXTAPPINV = 5 << 16;       // 0x50000
    int DSP_F_TXTINVPASS = 6 << 16;      // 0x60000
    int DSP_F_TXTBLKCARD = 7 << 16;      // 0x70000
    int DSP_F_TXTBLKPASS = 8 << 16;      // 0x80000
    int DSP_F_TXTNEXTBLK = 9 << 16;      // 0x90000
    int DSP_F_TXTOKPASS = 10 << 16;      // 0xa0000
    int DSP_F_TXTREMOVCARD = 11 << 16;   // 0xb0000
    int DSP_F_TXTLTABLE = 12 << 16;      // 0xc0000
    int DSP_F_TXTSELECTED = 13 << 16;    // 0xd0000
}
