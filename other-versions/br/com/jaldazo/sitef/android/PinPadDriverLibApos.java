/*
 * Pin pad driver with no working behaviour. isImplemented() returns false, and the constructor
 * logs an error and then throws, so no instance can be built. The other methods touch no device:
 * they return false, zero or empty read results, or do nothing at all.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

/**
 * Nada implementado.
 */
class PinPadDriverLibApos implements IPinPadDriver {
    public static boolean isImplemented() {
        return false;
    }

    /**
     * Construction fails on every call, whatever arguments are passed.
     */
    public PinPadDriverLibApos(Activity ownerActivity, PPMessageHandler msgHandler, boolean enableAids) {
        Log.e("PinPadDriverLibApos", "Not implemented.");
        throw new RuntimeException("PinPadDriverLibApos not implemented.");
    }

    // ABECS support level, and whether returned data is disposable.
    public PinPadDriverFeatures getFeatures() {
        return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_0_NONE, true);
    }

    public boolean start() {
        return false;
    }

    public void terminate() {
        // Empty.
    }

    public void flush() {
        // Empty.
    }

    public int write(byte data[]) {
        return 0;
    }

    public PinPadDriverReadResult<Byte> readCtrl(int timeoutMs) {
        // The result is fresh and empty, so its fields keep whatever defaults
        // PinPadDriverReadResult gives them.
        return new PinPadDriverReadResult<Byte>();
    }

    public PinPadDriverReadResult<Byte> readSyn(int timeoutMs) {
        return new PinPadDriverReadResult<Byte>();
    }

    public PinPadDriverReadResult<byte[]> readData(int timeoutMs) {
        return new PinPadDriverReadResult<byte[]>();
    }
}
