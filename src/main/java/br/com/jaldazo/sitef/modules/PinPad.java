package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.CliSiTef;
import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Every method goes through the shared JCliSiTefI instance. Methods that need the listener check
 * it through funcInternas before any native call. Direct methods make a single native call and
 * return or throw its result.
 */
public class PinPad implements IPinPad
{
	private JCliSiTefI jclisitefi;
	private FuncoesInternas funcInternas;
	
	//Constructor
	public PinPad(JCliSiTefI jclisitefi, FuncoesInternas funcInternas)
	{
		this.jclisitefi = jclisitefi;
		this.funcInternas = funcInternas;
	}

	/**
	 * Check for the presence of the PINPad.
	 * 
	 * @return boolean If true informs the PINPad is present.
	 * @throws Exception When find a problem. 
	 */
	@Override
	public boolean isPresent() throws Exception
	{
		// Any code other than 0 or 1 is an error and is raised as an exception carrying that code.
		int retorno = jclisitefi.verificaPresencaPinPad();
		if (retorno == 0) //Nao esta presente
			return false;
		else if (retorno == 1) //Esta presente
			return true;
		else
			throw new Exception("IPinPad.isPresent err [" + retorno + "]");
	}

	/**
    * Open the PINPad.<br>
    * <br><b>  int retorno;
    * <br>  clisitef.pinpad.open();
    * <br>  retorno = clisitef.pinpad.setDisplayMessage("INFORME SEU LOGIN");
    * <br>  String login = clisitef.pinpad.readField("LOGIN ", (short)12);
    * <br>    ...</b><br>
    * 
    * @return One of values: STATUS_OK or STATUS_ERROR_PINPAD_DEVICE.
	*/
	@Override
	public int open()
	{
		return jclisitefi.abrePinPad();
	}

	/**
	 * Close the PINPad.<br>
	 * <br><b>  clisitefi.pinpad.open();
	 * <br>  int ret = clisitefi.pinpad.getInformation(saida);
	 * <br>  clisitefi.pinpad.close();
	 * <br>  ...</b><br>
	 *
	 * @return One of values: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED or STATUS_ERROR_PINPAD_DEVICE.
	 */
	@Override
	public int close()
	{
		return jclisitefi.fechaPinPad();
	}

	/**
	 * Retrieve information stored in the PINPad.<br>
	 * <br><b>  String buffPINPad;
	 * <br>  if (clisitef.pinpad.isPresent())
	 * <br>  {
	 * <br>    clisitefi.pinpad.open();
	 * <br>    if (clisitef.pinpad.getInformation(saida) != CliSiTef.STATUS_OK)
	 * <br>      ...
	 * <br>    else
	 * <br>      buffPINPad = saida.toString();
	 * <br>    clisitef.pinpad.close();
	 * <br>  }</b><br>
	 *
	 * @param output Receives the PINPad information.
	 * @return One of values: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_ERROR_PINPAD_DEVICE.
	 * @throws Exception When output data sent as null.
	 */
	@Override
	public int getInformation(StringBuffer output) throws Exception
	{
		// Checked before the native call, so the PINPad is never queried with nowhere to put the
		// result.
		if (output == null)
			throw new Exception("Output data sent as null.");
		
		int retorno = jclisitefi.obtemInformacoesPinPad();
		// The buffer is cleared and refilled only on 0; on any other code its contents are left
		// unchanged.
		if (retorno == 0)
		{
			output.delete(0, output.length());
			output.append(jclisitefi.getDadosSaida());
		}
		return retorno;
	}

	/**
	 * Display a message on the PIN's display.<br>
	 * 
	 * @param msg Message to be displayed.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION or STATUS_ERROR_PINPAD_DEVICE.
	 */
	@Override
	public int setDisplayMessage(String msg)
	{
		return setDisplayMessage(msg, false);
	}

	/**
	 * Display a message on the PIN's display.
	 * <br><b>  if (ret == CliSiTef.STATUS_OK)
	 * <br>      ret = clisitef.pinpad.setDisplayMessage("CLIENTE:" + nome ,true);
	 * <br>    if (ret == CliSiTef.STATUS_OK)
	 * <br>      ret = clisitef.pinpad.setDisplayMessage("VALOR:" + valor);
	 * <br>   ...</b><br>
	 * 
	 * @param msg Message to be displayed.
	 * @param permanente Display the message permanently.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION or STATUS_ERROR_PINPAD_DEVICE.
	 */
	@Override
	public int setDisplayMessage(String msg, boolean permanente)
	{
		// A permanent message uses a different native call than a temporary one.
		return (permanente) ? jclisitefi.escreveMensagemPermanentePinPad(msg) : jclisitefi.escreveMensagemPinPad(msg);
	}

	/**
	 * Shows a message on the PIN's display and reads a YES or NO answer.<br>
	 * <br><b>  int answer = clisitef.pinpad.readYesNo("OPERADOR:" + token);
	 * <br>   ...</b><br>
	 * 
	 * @param msg Message to be displayed.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, 1 if yes, 0 if not, STATUS_ERROR_ABORTED_BY_OPERATOR.
	 */
	@Override
	public int readYesNo(String msg)
	{
		// Returns 1 for yes and 0 for no; negative values are the STATUS_ERROR codes.
		return jclisitefi.leSimNaoPinPad(msg);
	}

	/**
     * Function to capture the card data in secure reading mode, through the listener.<br>
     * <br><b>  while (!finished)
     * <br>  {
     * <br>    ret = clisitef.pinpad.readCard("PASSE O CARTAO");
     * <br>    if (ret == CliSiTef.STATUS_OK)
     * <br>    {
     * <br>      finished = true;
     * <br>     ...
     * <br>    }
     * <br>    else if (ret != CliSiTef.STATUS_ERROR_INTERACTIVE_PROCESS)
     * <br>    {
     * <br>      ...
     * <br>      finished = false;
     * <br>    }
     * <br>  }</b><br>
	 * 
	 * @param msg Message to display.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_OK or STATUS_ERROR_INTERACTIVE_PROCESS, STATUS_ERROR_ABORTED_BY_APPLICATION.
	 * @throws Exception When no listener set.
	 */
	@Override
	public int readCard(String msg) throws Exception
	{
		// Checked before reading, since the read is continued through the listener.
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// When the native side asks to continue, the listener answers the prompts, so 10000 never
		// reaches the caller.
		int retorno = jclisitefi.leCartaoSeguro(msg);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
			retorno = funcInternas.processoIterativo(retorno);
		
		return retorno;
	}

	/**
     * Function for capturing the card data in direct secure reading mode.
     * The tracks are returned in the given buffers.<br>
     * <br><b>  clisitef.pinpad.open();
     * <br>  while (!termineiLeituraCartao)
     * <br>  {
     * <br>    if (clisitef.pinpad.readCard("Passe o Cartao", (short)20,
     * <br>                                 trilha1Type, track1, 
     * <br>                                 trilha2Type, track2) == CliSiTef.STATUS_OK)
     * <br>    {
     * <br>      termineiLeituraCartao = true;
     *<br>       ...
     * <br>    }
     * <br>    else
     * <br>    {
     * <br>      if (clisitef.pinpad.readYesNo("Deseja Sair:") == 1)
     * <br>        termineiLeituraCartao = true;
     * <br>    }
     * <br>  }</b><br>
     * 
     * @param msg Message to display
     * @param timeOutInSeconds Time waiting for reading
     * @param track1Type Track 1 type.
     * @param track1 Data track 1
     * @param track2Type Track 2 type
     * @param track2 Data track 2
     * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
     * STATUS_ERROR_ABORTED_BY_APPLICATION or STATUS_ERROR_PINPAD_DEVICE.
     * @throws Exception When output data is null.
	 */
	@Override
	public int readCard(String msg, short timeOutInSeconds, StringBuffer track1Type, StringBuffer track1, StringBuffer track2Type, StringBuffer track2) throws Exception
	{
		// All four buffers are checked first so that none is written when one is missing.
		if ((track1Type == null) || (track1 == null) || (track2Type == null) || (track2 == null))
			throw new Exception("Output data sent as null.");
		
		int retorno = jclisitefi.leCartaoDiretoSeguro(msg, timeOutInSeconds);
		// On 0, all four buffers are cleared and refilled. On any other code none is touched, so
		// earlier contents remain.
		if (retorno == 0)
		{
			track1Type.delete(0, track1Type.length());
			track1.delete(0, track1.length());
			track2Type.delete(0, track2Type.length());
			track2.delete(0, track2.length());

			track1Type.append(jclisitefi.getTipoTrilha1());
			track1.append(jclisitefi.getTrilha1());
			track2Type.append(jclisitefi.getTipoTrilha2());
			track2.append(jclisitefi.getTrilha2());
		}
		return retorno;
	}
	
	/**
	 * Function for read the track using the EMV PIN pad.
	 * 
	 * @param tipoTrilha Track type; only 50 and 51 are accepted.
     * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_ABORTED_BY_OPERATOR, STATUS_OK,
     * STATUS_ERROR_MISSING_PARAMETER, STATUS_ERROR_PINPAD_FORBIDDEN_WORD or STATUS_ERROR_PINPAD_DEVICE,
     * STATUS_ERROR_ABORTED_BY_APPLICATION or STATUS_ERROR_OUT_OF_MEMORY;
     * STATUS_ERROR_INVALID_PARAMETER when other track type than 50 or 51 is passed.
     * @throws Exception When listener not set.
	 */
	@Override
	public int readEMVCard(int tipoTrilha) throws Exception
	{
		// The listener check comes first, so a missing listener throws even for an invalid track
		// type.
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Track types other than 50 and 51 are rejected without any native call.
		if ((tipoTrilha != 50) && (tipoTrilha != 51))
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		
		int retorno = jclisitefi.leTrilhaChipInterativo(tipoTrilha);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
			retorno = funcInternas.processoIterativo(retorno);
		
		return retorno;
	}

	/**
	 * Function for capturing the card data of Track 3, through the listener.<br>
	 *
	 * @param mensagem Message shown in the PIN-pad.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
     * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_ERROR_PINPAD_FORBIDDEN_WORD or STATUS_ERROR_PINPAD_DEVICE.
     * @throws Exception When no listener set.
     */
	@Override
	public int readTrack3(String mensagem) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
	
		// Same continuation pattern as readCard(String).
		int retorno = jclisitefi.leTrilha3(mensagem);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
			retorno = funcInternas.processoIterativo(retorno);

		return retorno;
	}

	/**
	 * Openning of the password display, asking for the Password.
	 * 
	 * @param msg Message to display.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_ERROR_PINPAD_FORBIDDEN_WORD or STATUS_ERROR_PINPAD_DEVICE.
	 * @throws Exception When no listener set.
	 */
	@Override
	public int readPIN(String msg) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Same continuation pattern: PIN entry is driven by the native side and the listener.
		int retorno = jclisitefi.leSenhaInterativo(msg);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
			retorno = funcInternas.processoIterativo(retorno);

		return retorno;
	}

	/**
	 * Reads the password directly, using the PAN (card number) to calculate the Pin Block.
	 * <br>
	 * Example:<br>
	 * <b>   private String PinBlock;
	 * <br>  try
	 * <br>  {
	 * <br>    PinBlock = clisitef.pinpad.readPIN("DIGITE A SENHA:", "55555555555555", (short)4);
	 * <br>    ...
	 * <br>  }
	 * <br>  catch (Exception e)
	 * <br>  {
	 * <br>    ...
	 * <br>  }</b>
	 * 
	 * @param msg Message to display around the digits.
	 * @param pan PAN to calculate the block.
	 * @param minLength Length parameter for the digits.
	 * @return The password data read.
	 * @throws Exception When the read does not return STATUS_OK.
	 */
	@Override
	public String readPIN(String msg, String pan, short minLength) throws Exception
	{
		// Direct read with no listener. A non-zero code is raised as an exception with the code in
		// its message; on 0 the value is read from jclisitefi.
		int retorno = jclisitefi.leSenhaDiretoEx(msg, pan, minLength);
		if (retorno == 0)
			return jclisitefi.getSenha();
		else
			throw new Exception("IPinPad.readPIN err [" + retorno + "]");
	}

	/**
	 * Gets a data field from the PINPad using the given masks, through the listener.<br>
	 * <br><b>  ret = clisitef.pinpad.getData("Digite o Numero de Telefone", "99# 9999-9999", "(##) ####-####");
	 * <br>    if (ret == CliSiTef.STATUS_OK)
	 * <br>    {
	 * <br>      ...
	 * </b>
	 * 
	 * @param msg Message to display around the digits.
	 * @param mascara Format expected by entering the PIN-pad and the returned data.
	 * @param mascaraDados Reference mask of data entry.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_ERROR_PINPAD_FORBIDDEN_WORD or STATUS_ERROR_PINPAD_DEVICE.
	 * @throws Exception When no listener set.
	 */
	@Override
	public int getData(String msg, String mascara, String mascaraDados) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// The masks are passed unchanged. The data comes back through the listener, not as a
		// return value.
		int retorno = jclisitefi.obtemDadoPinPadEx(msg, mascara, mascaraDados);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
			retorno = funcInternas.processoIterativo(retorno);

		return retorno;
	}

	/**
	 * Gets a data field from the PINPad directly using the given masks.
	 * 
	 * @param msg Message to display.
	 * @param mascara Format expected by the entry to the PINPad and the returned data.
	 * @param mascaraDados Reference mask of data entry.
	 * @param saida Data returned.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_ERROR_PINPAD_FORBIDDEN_WORD or STATUS_ERROR_PINPAD_DEVICE.
	 * @throws Exception When output data sent as null.
	 */
	@Override
	public int getData(String msg, String mascara, String mascaraDados, StringBuffer saida) throws Exception
	{
		// Checked before the native call.
		if (saida == null)
			throw new Exception("Output data sent as null.");
		
		int retorno = jclisitefi.obtemDadoPinPadDiretoEx(msg, mascara, mascaraDados);
		// saida is replaced only on 0; on any other code its contents are left unchanged.
		if (retorno == 0)
		{
			saida.delete(0, saida.length());
			saida.append(jclisitefi.getDadosSaida());
		}
		return retorno;
	}

	/**
	 * Reads a field typed on the PINPad.<br>
	 * Example:<br>
	 * <br><b>   private String Input;
	 * <br>  try
	 * <br>  {
	 * <br>    Input = clisitef.pinpad.readField("TROCO", (short)3);
	 * <br>      ...
	 * <br>  }
	 * <br>  catch (Exception e)
	 * <br>  {
	 * <br>      ...
	 * <br>  }</b>
	 * 
	 * @param msg Message to be displayed around the digits.
	 * @param timeOutInSeconds Time to wait for digiting.
	 * @return The field read.
	 * @throws Exception When error during read.
	 */
	@Override
	public String readField(String msg, short timeOutInSeconds) throws Exception
	{
		// Blocks for up to timeOutInSeconds. Any non-zero code is raised as an exception carrying
		// that code.
		int retorno = jclisitefi.leCampoPinPad(msg, timeOutInSeconds, (short)0);
		if (retorno == 0)
			return jclisitefi.getCampo();
		else
			throw new Exception("IPinPad.readField err [" + retorno + "]");
	}

	/**
	 * Reads a field through the PINPad and encrypts it under the given master key.
	 * 
	 * @param msg Message to display around the digits.
	 * @param masterKeyID Master key identifier.
	 * @param minLen Minimum length for the digits.
	 * @param maxLen Maximum length for the digits.
	 * @return The encrypted field read.
	 * @throws Exception When errors during the read.
	 */
	@Override
	public String readEncryptedField(String msg, String masterKeyID, short minLen, short maxLen) throws Exception
	{
		// The result is read through the same getter as readField(); a non-zero code is raised as
		// an exception with the code.
		int ret = jclisitefi.leCampoCriptografadoPinPad(msg, masterKeyID, minLen, maxLen);
		if (ret == 0)
			return jclisitefi.getCampo();
		else
			throw new Exception("IPinPad.readField err [" + ret + "]");
	}
	
	/**
	 * Show a message on the display, waiting for a numeric key to be pressed.
	 * 
	 * @param msg Message to display.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, the digit entered, STATUS_ERROR_ABORTED_BY_OPERATOR.
	 */
	@Override
	public int readDigit(String msg)
	{
		// The digit shares the return value with the negative STATUS_ERROR codes.
		return jclisitefi.leDigitoPinPad(msg);
	}

	/**
	 * Show a message on the display, waiting for two numeric keys to be pressed.
	 *
	 * @param msg Message to display.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, the digits entered, STATUS_ERROR_ABORTED_BY_OPERATOR.
	 */
	@Override
	public int readTwoDigits(String msg)
	{
		// The digits share the return value with the negative STATUS_ERROR codes.
		return jclisitefi.leDoisDigitosPinPad(msg);
	}

	/**
	 * Obtains a security key.
	 * 
	 * @param keyName Name of the key to get.
	 * @param keyIndex Index of the key.
	 * @param keyValue Receives the value of the key obtained.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK or STATUS_ERROR_PINPAD_DEVICE.
	 * @throws Exception When output data sent as null.
	 */
	@Override
	public int getSecurityKey(String keyName, String keyIndex, StringBuffer keyValue) throws Exception
	{
		// Checked before the native call; keyValue is replaced only when the call returns 0.
		if (keyValue == null)
			throw new Exception("Output data sent as null.");
		
		int ret = jclisitefi.obtemChaveSeguranca(keyName, keyIndex);
		if (ret == 0)
		{
			keyValue.delete(0, keyValue.length());
			keyValue.append(jclisitefi.getChaveSeguranca());
		}
		return ret;
	}
}
