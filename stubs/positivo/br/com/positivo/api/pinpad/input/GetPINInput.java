/*
 * Stand-in for the Positivo SDK's GetPINInput: a PIN entry and the key that protects the block.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

public class GetPINInput {
    public enum Algorithm { MasterKey_3DES, DUKPT_3DES }

    public Algorithm algorithm;
    public int keyIndex, minLength = 4, maxLength = 12;
    public String pan, workingKey, displayMsg;

    public void setAlgorithm(Algorithm algorithm) { this.algorithm = algorithm; }
    public void setWorkingKey(String workingKey) { this.workingKey = workingKey; }
    public void setKeyIndex(int keyIndex) { this.keyIndex = keyIndex; }
    public void setPan(String pan) { this.pan = pan; }
    public void setMinLength(int minLength) { this.minLength = minLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setDisplayMsg(String displayMsg) { this.displayMsg = displayMsg; }
}
