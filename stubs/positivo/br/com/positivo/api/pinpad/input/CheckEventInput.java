/*
 * Stand-in for the Positivo SDK's CheckEventInput: which events the pinpad waits for.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

public class CheckEventInput {
    public boolean keyPress, magstripe, insertIcc, removeIcc, ctls;
    /** Seconds; 0 waits until aborted. */
    public int timeout;

    public void setKeyPress(boolean keyPress) { this.keyPress = keyPress; }
    public void setMagstripe(boolean magstripe) { this.magstripe = magstripe; }
    public void setCompleteTracks(boolean completeTracks) { }
    public void setInsertIcc(boolean insertIcc) { this.insertIcc = insertIcc; }
    public void setRemoveIcc(boolean removeIcc) { this.removeIcc = removeIcc; }
    public void setCtls(boolean ctls) { this.ctls = ctls; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setPanMask(String panMask) { }
}
