/*
 * One eagerly created instance keeps the version strings, while the logging helpers are static and
 * need no instance. Each helper maps to one android.util.Log level: debug, error or info, with
 * stack traces at error level.
 */
package br.com.jaldazo.sitef.android;

import android.util.Log;

/**
 * Logging helpers of the Android part, written through android.util.Log, and the EMV kernel
 * versions reported by the drivers.
 */
public final class CliSiTefI {

    static final String LOGTAG = "CliSiTefI";

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final CliSiTefI instance = new CliSiTefI();

    // Versions given by the last setAndroidEmvKernelVersions call.
    String emvVersion, visaVersion, mastercardVersion, amexVersion, interacOrCvmVersion,
            jcbVersion, dualVersion;

    private CliSiTefI() {}

    public static CliSiTefI getInstance() {
        return instance;
    }

    /**
     * Replaces all seven versions together under the instance lock. Null arguments are stored as
     * given.
     */
    public synchronized void setAndroidEmvKernelVersions(String emvVersion, String visaVersion,
            String mastercardVersion, String amexVersion, String interacOrCvmVersion,
            String jcbVersion, String dualVersion) {
        this.emvVersion = emvVersion;
        this.visaVersion = visaVersion;
        this.mastercardVersion = mastercardVersion;
        this.amexVersion = amexVersion;
        this.interacOrCvmVersion = interacOrCvmVersion;
        this.jcbVersion = jcbVersion;
        this.dualVersion = dualVersion;
    }

    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void trace(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs at info level as "title: msg", e.g. tag T, title "Open" and msg "ok" log "Open: ok"
     * under T.
     */
    static void GeraTrace(String tag, String title, String msg) {
        Log.i(tag, title + ": " + msg);
    }

    /**
     * Falls back to LOGTAG when no tag is given.
     */
    static void logStackTrace(Throwable t) {
        logStackTrace(LOGTAG, t);
    }

    static void logStackTrace(String tag, Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }
}
