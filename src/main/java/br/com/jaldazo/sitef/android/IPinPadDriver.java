/*
 * Callers start the driver, then exchange frames, and terminate it when done. A command is
 * answered by readCtrl for the acknowledgement, then readSyn until it reports a frame start, then
 * readData for that frame.
 */
package br.com.jaldazo.sitef.android;

import androidx.annotation.Nullable;

/**
 * A pinpad seen as a serial ABECS device: framed commands go in through write(), control bytes
 * and response frames come out through the read methods.
 */
public interface IPinPadDriver {

    PinPadDriverFeatures getFeatures();

    boolean start();

    void terminate();

    void flush();

    /**
     * Takes a lone control byte (CAN, NAK) or a whole frame; returns the length taken, or -1.
     */
    int write(byte[] data);

    /** Reads one of EOT, ACK or NAK. */
    PinPadDriverReadResult<Byte> readCtrl(int timeoutMs);

    /** Reads the SYN that starts a response frame. */
    PinPadDriverReadResult<Byte> readSyn(int timeoutMs);

    /** Reads the response frame whose SYN readSyn() returned. */
    PinPadDriverReadResult<byte[]> readData(int timeoutMs);

    default @Nullable String getCurrentBcVersion() {
        return null;
    }

    default void setCurrentBcVersion(String currentBcVersion) { }
}
