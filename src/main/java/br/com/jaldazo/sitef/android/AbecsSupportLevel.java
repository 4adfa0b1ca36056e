/*
 * Three levels, from none up to encrypted commands, reported through PinPadDriverFeatures.
 */
package br.com.jaldazo.sitef.android;

/**
 * How much of the ABECS command set a driver handles itself.
 */
public enum AbecsSupportLevel {
    ABECS_SUPPORT_0_NONE,
    ABECS_SUPPORT_1_UNENCRYPTED,
    ABECS_SUPPORT_2_ENCRYPTED
}
