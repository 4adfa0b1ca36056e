/*
 * Only construction is added here; the driver builds a PPCompLib from the activity, handler and
 * typed-PIN flag as its library and inherits everything else.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;

/**
 * Driver of the Gertec pinpad: PinPadDriverLibBc over PPCompLib.
 */
public final class PinPadDriverLibPPComp extends PinPadDriverLibBc {

    public PinPadDriverLibPPComp(Activity activity, PPMessageHandler ppMessageHandler,
                                 boolean simpleTypedPIN) {
        setPpCompLib(new PPCompLib(activity, ppMessageHandler, simpleTypedPIN));
    }
}
