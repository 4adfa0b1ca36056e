/*
 * Provides a pinpad driver with no working behaviour. Its constructor logs an error and then
 * throws RuntimeException, so no instance can be obtained through it. The other methods return
 * fixed values: false from start, 0 from write, a null version and empty read results. flush,
 * terminate and the version setter do nothing.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.Nullable;

final class PinPadDriverLibMobile implements IPinPadDriver {

    public PinPadDriverLibMobile(Activity parentActivity, BluetoothDevice device, PPMessageHandler ppMessageHandler) {
        Log.e("PinPadDriverLibMobile", "Not implemented.");
        throw new RuntimeException("PinPadDriverLibMobile not implemented.");
    }


    @Override
    public PinPadDriverFeatures getFeatures() {
        return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_2_ENCRYPTED, false);
    }


    @Override
    public @Nullable String getCurrentBcVersion() {
        return null;
    }

    @Override
    public void setCurrentBcVersion(String currentBcVersion) { }


    @Override
    public boolean start() {
        return false;
    }

    @Override public void terminate() { }

    @Override
    public void flush() {

    }

    @Override
    public int write(byte[] b) {
        return 0;
    }

    /**
     * Each read returns a newly built PinPadDriverReadResult with its default contents and never
     * uses timeoutMs.
     */
    @Override public PinPadDriverReadResult<Byte> readCtrl(int timeoutMs) { return new PinPadDriverReadResult<>(); }
    @Override public PinPadDriverReadResult<Byte> readSyn(int timeoutMs) { return new PinPadDriverReadResult<>(); }
    @Override public PinPadDriverReadResult<byte[]> readData(int timeoutMs) { return new PinPadDriverReadResult<>(); }
}
