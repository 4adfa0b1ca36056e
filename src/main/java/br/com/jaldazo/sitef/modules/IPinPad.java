/*
 * Pinpad operations offered to callers: opening and closing the device, showing messages, and
 * reading card tracks, PIN, typed fields, digits and keys. Most return an int status. The
 * StringBuffer parameters are outputs that the call fills. The String-returning reads hand their
 * data back directly and report failure by throwing.
 */
package br.com.jaldazo.sitef.modules;

public interface IPinPad
{
	public boolean isPresent() throws Exception;

	public int open();

	public int close();

	public int getInformation(StringBuffer output) throws Exception;

	public int setDisplayMessage(String msg);

	public int setDisplayMessage(String msg, boolean permanente);

	public int readYesNo(String msg);

	public int readCard(String msg) throws Exception;

	public int readCard(String msg, short timeOutInSeconds, StringBuffer track1Type, StringBuffer track1, StringBuffer track2Type, StringBuffer track2) throws Exception;

	public int readEMVCard(int tipoTrilha) throws Exception;

	public int readTrack3(String mensagem) throws Exception;

	public int readPIN(String msg) throws Exception;

	/**
	 * Returns the PIN block built from the typed PIN and the given pan, not the digits themselves.
	 * minLength is the fewest digits accepted.
	 */
	public String readPIN(String msg, String pan, short minLength) throws Exception;

	public int getData(String msg, String mascara, String mascaraDados) throws Exception;

	public int getData(String msg, String mascara, String mascaraDados, StringBuffer saida) throws Exception;

	public String readField(String msg, short timeOutInSeconds) throws Exception;

	public String readEncryptedField(String msg, String masterKeyID, short minLen, short maxLen) throws Exception;

	public int readDigit(String msg);

	public int readTwoDigits(String msg);

	public int getSecurityKey(String keyName, String keyIndex, StringBuffer keyValue) throws Exception;
}
