/*
 * Stand-in for the Positivo SDK's device provider: hands out the simulated pinpad of this device,
 * which answers through the callback given.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.lib.provider;

import android.content.Context;

import br.com.positivo.api.IPinpadCallback;
import br.com.positivo.api.pinpad.Pinpad;

public class PositivoDeviceProvider {
    public Pinpad getPinpad(Context context, IPinpadCallback callback) {
        return new Pinpad(callback);
    }
}
