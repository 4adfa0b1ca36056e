/*
 * Stand-in for the Positivo SDK's CheckEventOutput: the event the pinpad saw.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class CheckEventOutput {
    public enum Event { OK, CLEAR, CANCEL, MAGSTRIPE, ICC_REMOVED, ICC_INSERTED, CTLS_DETECTED }

    private final ReturnCodes returnCode;
    private final Event event;
    private final String[] tracks;

    public CheckEventOutput(ReturnCodes returnCode, Event event, String... tracks) {
        this.returnCode = returnCode;
        this.event = event;
        this.tracks = tracks;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public boolean isOk() { return event == Event.OK; }
    public boolean isClear() { return event == Event.CLEAR; }
    public boolean isCancel() { return event == Event.CANCEL; }
    public boolean isReadMagstripe() { return event == Event.MAGSTRIPE; }
    public boolean isRemovedIcc() { return event == Event.ICC_REMOVED; }
    public boolean isInsertedIcc() { return event == Event.ICC_INSERTED; }
    public boolean isDetectedCtls() { return event == Event.CTLS_DETECTED; }
    public String getTrack1Incomplete() { return tracks[0]; }
    public String getTrack2Incomplete() { return tracks[1]; }
    public String getTrack3Incomplete() { return tracks[2]; }
}
