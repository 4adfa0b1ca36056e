/*
 * Immutable, with all three fields final and read directly. The two-argument constructor passes
 * false as the third flag.
 */
package br.com.jaldazo.sitef.android;

/**
 * What a driver offers: its ABECS support level, whether returned data is disposable, and a
 * third flag that only the ABECS driver gives (false when not given).
 */
public class PinPadDriverFeatures {
    public final AbecsSupportLevel abecsSupportLevel;
    public final boolean disposableData;
    public final boolean extraFlag;

    public PinPadDriverFeatures(AbecsSupportLevel abecsSupportLevel, boolean disposableData) {
        this(abecsSupportLevel, disposableData, false);
    }

    public PinPadDriverFeatures(AbecsSupportLevel abecsSupportLevel, boolean disposableData, boolean extraFlag) {
        this.abecsSupportLevel = abecsSupportLevel;
        this.disposableData = disposableData;
        this.extraFlag = extraFlag;
    }
}
