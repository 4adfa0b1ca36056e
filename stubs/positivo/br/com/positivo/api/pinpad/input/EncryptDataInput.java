/*
 * Stand-in for the Positivo SDK's EncryptDataInput: data (hex) to encrypt with a key of the pinpad.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

public class EncryptDataInput {
    public enum DataAlgorithm { MK_3DES_ECB, MK_3DES_CBC, DUKPT_3DES_ECB, DUKPT_3DES_CBC }

    public String data, workingKey, iv;
    public DataAlgorithm algorithm;
    /** -1: none given. */
    public int keyIndex = -1;

    public void setData(String data) { this.data = data; }
    public void setAlgorithm(DataAlgorithm algorithm) { this.algorithm = algorithm; }
    public void setWorkingKey(String workingKey) { this.workingKey = workingKey; }
    public void setKeyIndex(int keyIndex) { this.keyIndex = keyIndex; }
    public void setInitialization_Vector(String iv) { this.iv = iv; }
}
