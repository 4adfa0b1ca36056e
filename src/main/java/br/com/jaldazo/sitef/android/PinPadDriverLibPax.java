/*
 * Sends frames to an AbecsDevice owned by this driver and reads keys through its own PPFragment.
 * The parent class decides when these overrides run. The driver reports encrypted ABECS support
 * with data that is not disposable.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;

import stub.abecs.AbecsDevice;

/**
 * Direct driver: frames go as they are to a pinpad that speaks ABECS itself; GKY and keys-only
 * CKE are played on the on-screen pinpad.
 */
public final class PinPadDriverLibPax extends PinPadDriverLibAposPax {

    private final AbecsDevice device = new AbecsDevice();
    final PPFragment ppFragment;

    public PinPadDriverLibPax(Activity activity, PPMessageHandler ppMessageHandler, boolean showKeysPinpad) {
        super(activity, ppMessageHandler, showKeysPinpad);
        // device and ppFragment are set only after the parent constructor returns, so any override
        // called from inside that constructor would find them null.
        ppFragment = PPFragment.newInstance(activity, ppMessageHandler, false);
    }

    @Override
    public PinPadDriverFeatures getFeatures() {
        // Builds a new object on each call, with the third flag false.
        return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_2_ENCRYPTED, false);
    }

    @Override
    public int diretoEnviaComando(byte[] data, int len) {
        return device.send(data, len);
    }

    @Override
    public int diretoRecebeResposta(byte[] data, long timeoutMS) {
        return device.receive(data, timeoutMS);
    }

    @Override
    public void ppFragmentHidePinpad() {
        ppFragment.hidePinpad();
    }

    @Override
    public void ppFragmentShowPinpadFuncOnly() {
        ppFragment.showPinpadFuncOnly();
    }

    @Override
    public int ppFragmentGetKey() {
        return ppFragment.getKey();
    }
}
