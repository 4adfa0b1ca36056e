package br.com.jaldazo.sitef;

import br.com.jaldazo.sitef.modules.Barcode;
import br.com.jaldazo.sitef.modules.FuncoesInternas;
import br.com.jaldazo.sitef.modules.IBarcode;
import br.com.jaldazo.sitef.modules.IPinPad;
import br.com.jaldazo.sitef.modules.ISPTrans;
import br.com.jaldazo.sitef.modules.ISocioTorcedor;
import br.com.jaldazo.sitef.modules.IVidalink;
import br.com.jaldazo.sitef.modules.PinPad;
import br.com.jaldazo.sitef.modules.SPTrans;
import br.com.jaldazo.sitef.modules.SocioTorcedor;
import br.com.jaldazo.sitef.modules.Vidalink;

/**
 * Class used to interact with <i>CliSiTef</i>.
 *
 */
public class CliSiTef
{
	//**************
	//Config Result
	//**************
	/** Setup perform with success. */
	public static final int CONFIG_OK = 0;
	/** Invalid SiTef address. */
	public static final int CONFIG_ERROR_INVALID_SITEF_ADDRESS = 1;
	/** Invalid store number. */
	public static final int CONFIG_ERROR_INVALID_STORE_ID = 2;
	/** Invalid terminal number. */
	public static final int CONFIG_ERROR_INVALID_TERMINAL_ID = 3;
	/** Collect function (collect) not available. */
	public static final int CONFIG_ERROR_MISSING_COLLECT_FUNCTION = 4;
	/** Receive function (receive) not available. */
	public static final int CONFIG_ERROR_MISSING_RECEIVE_FUNCTION = 5;
	/** Unable to initialize TCP/IP driver. */
	public static final int CONFIG_ERROR_TCPIP_SETUP = 6;
	/** Insufficient memory to setup. */
	public static final int CONFIG_ERROR_OUT_OF_MEMORY = 7;
	/** CliSiTef library not found or invalid. */
	public static final int CONFIG_ERROR_CLISITEF_LIBRARY_NOT_FOUND = 8;
	/** No more locations available. */
	public static final int CONFIG_ERROR_MAX_SITEF_IP_REACHED = 9;
	/** Unable to create some internal files of the library. */
	public static final int CONFIG_ERROR_INITIALIZING_FILES = 10;
	/** Empty or invalid field. */
	public static final int CONFIG_ERROR_INVALID_FIELD = 11;
	/** Invalid SiTef security type. */
	public static final int CONFIG_ERROR_SECURE_MODE = 12;
	/** Invalid path to save logs. */
	public static final int CONFIG_ERROR_INVALID_PATH = 13;

	//*****************************
	//Error codes internal to JAVA
	//*****************************
	/** Success. */
	public static final int STATUS_OK = 0;
	/** CliSiTef module is not initialized. */
	public static final int STATUS_ERROR_MODULE_NOT_INITIALIZED = -1;
	/** Aborted by operator request. */
	public static final int STATUS_ERROR_ABORTED_BY_OPERATOR = -2;
	/** Invalid function code. */
	public static final int STATUS_ERROR_INVALID_FUNCTION_CODE = -3;
	/** Insufficient memory. */
	public static final int STATUS_ERROR_OUT_OF_MEMORY = -4;
	/** Unable to connect to the server. */
	public static final int STATUS_ERROR_SITEF_SERVER_OFFLINE = -5;
	/** Aborted by customer request. */
	public static final int STATUS_ERROR_ABORTED_BY_CUSTOMER = -6;
	/** TLS problem when trying to communicate. */
	public static final int STATUS_ERROR_TLS = -7;
	/** Transaction not supported by CliSiTef version. */
	public static final int STATUS_ERROR_FUNCTION_NOT_AVAILABLE = -8;
	/** Invalid function calling. */
	public static final int STATUS_ERROR_INVALID_FUNCTION_CALL = -9;
	/** Some parameter is wrong or missing. */
	public static final int STATUS_ERROR_MISSING_PARAMETER = -10;
	/** Amount equal/less than zero informed. */
	public static final int STATUS_ERROR_MISSING_AMOUNT = -11;
	/** Interactive process needed. */
	public static final int STATUS_ERROR_INTERACTIVE_PROCESS = -12;
	/** Process aborted by the application. */
	public static final int STATUS_ERROR_ABORTED_BY_APPLICATION = -15;
	/** Invalid parameter value. */
	public static final int STATUS_ERROR_INVALID_PARAMETER = -20;
	/** Forbidden word in PINPad display. */
	public static final int STATUS_ERROR_PINPAD_FORBIDDEN_WORD = -21;
	/** PINPad problem (ERROR_PINPAD_DEVICE). */
	public static final int STATUS_ERROR_PINPAD_DEVICE = -43;
	
	//***********************
	//Values for function ID
	//***********************
	/** Function undetermined until feedback of operator */
	public static final int FUNCTION_NOT_DEFINED = 0;
	/** Debit operation */
	public static final int FUNCTION_DEBIT = 2;
	/** Credit operation */
	public static final int FUNCTION_CREDIT = 3;
	/** CPF search */
	public static final int FUNCTION_CPF_SEARCH = 61;
	/** Enter the administrative menu of the TEF */
	public static final int FUNCTION_MANAGEMENT_MENU = 110;
	/** Communication test with SiTef */
	public static final int FUNCTION_COMMUNICATION_TEST = 111;
	/** Reprint transactions and/or administrative reports functions dialog */
	public static final int FUNCTION_REPRINT_MENU = 112;
	/** Reprint of a specific receipt */
	public static final int FUNCTION_REPRINT_SPECIFIC_RECEIPT = 113;
	/** Reprint the last receipt printed */
	public static final int FUNCTION_REPRINT_LAST_RECEIPT = 114;
	/** Estorno function. */
	public static final int FUNCTION_REFUND = 200;
	/** Return PINPad information. */
	public static final int FUNCTION_PINPAD_INFORMATION = 775;
	
	//************
	//Main fields
	//************
	private JCliSiTefI jclisitefi;
	/**
	 * Null until it is set by the constructor or by setListener(). The start methods throw before
	 * any native call while it is null, and the interactive modules check it through
	 * FuncoesInternas.
	 */
	private ICliSiTefListener listener;
	/**
	 * Holds the listener it was built with, so it is replaced whenever the listener changes. The
	 * PinPad, SocioTorcedor and Vidalink objects share this one instance.
	 */
	private FuncoesInternas funcInternas;

	/**
	 * Fiscal coupon, date and time of the last start call that returned 10000. They stay null
	 * until then and are never cleared, so both finishTransaction() without arguments and
	 * getQttPendingTransactions() keep addressing that transaction until a later start call
	 * replaces them.
	 */
	private String currentFiscalDoc = null;
	private String currentFiscalDate = null;
	private String currentFiscalTime = null;

	//******************************
	//Support modules
	//******************************
	/** Object to contain PinPad functions. */
	public IPinPad pinpad;
	/** Object to contain Barcode functions. */
	public IBarcode barcode;
	/** Object to contain Socio-Torcedor functions. */
	public ISocioTorcedor socioTorcedor;
	/** Object to contian Vidalink functions. */
	public IVidalink vidalink;
	/** Object to contain SPTrans functions. */
	public ISPTrans sptrans;

	 
	/** 
	 * Instantiate a class of this objects and encapsulates the <i>CliSiTef</i> library.
	 *  
	 */
	public CliSiTef()
	{
		// With a null listener every interactive call throws until setListener() is called.
		this((ICliSiTefListener)null);
	}
	
	/**
	 * Builds every module over the same JCliSiTefI instance. It runs again on each listener change
	 * because FuncoesInternas captures the listener when it is built. The public module fields are
	 * replaced, so references a caller kept from before still use the old listener.
	 */
	private void criaObjetos()
	{
		funcInternas = new FuncoesInternas(jclisitefi, listener);
		pinpad = new PinPad(jclisitefi, funcInternas);
		barcode  = new Barcode(jclisitefi);
		socioTorcedor = new SocioTorcedor(jclisitefi, funcInternas);
		sptrans = new SPTrans(jclisitefi);
		vidalink = new Vidalink(jclisitefi, funcInternas);
	}
	
	/** 
	 * Instantiate a class of this objects and encapsulates the <i>CliSiTef</i> library.
	 * 
	 * @param clisitefListener The listener to use.
	 *  
	 */
	public CliSiTef(ICliSiTefListener clisitefListener)
	{
		// Both fields must be assigned before criaObjetos(), which hands them to the modules.
		jclisitefi = new JCliSiTefI();
		listener = clisitefListener;
		criaObjetos();
	}
	
	/** 
	 * Set listener if not set in constructor.
	 * It is not possible to make any transaction with SiTef if this is not set.
	 * 
	 * @param clisitefListener The listener to use.
	 */
	public void setListener(ICliSiTefListener clisitefListener)
	{
		// Replacing the listener rebuilds all modules; see criaObjetos().
		listener = clisitefListener;
		criaObjetos();
	}

	/**
     * Configure the address and store/terminal numbers of <i>SiTef</i>.
     * The communication parameters may be [IP:Port] (TCP / IP) or [CR:ComPort:ComVel].
     * 
     * @param endereco IP:Port or [CR:ComPort:ComVel].
     * @param lojaId Store number.
     * @param terminalId Terminal number.
     * @return One of values: CONFIG_OK, CONFIG_ERROR_INVALID_SITEF_ADDRESS, CONFIG_ERROR_INVALID_STORE_ID,
     * CONFIG_ERROR_INVALID_TERMINAL_ID, CONFIG_ERROR_MISSING_COLLECT_FUNCTION,
     * CONFIG_ERROR_MISSING_RECEIVE_FUNCTION, CONFIG_ERROR_TCPIP_SETUP, CONFIG_ERROR_OUT_OF_MEMORY,
     * CONFIG_ERROR_CLISITEF_LIBRARY_NOT_FOUND, CONFIG_ERROR_MAX_SITEF_IP_REACHED, CONFIG_ERROR_INITIALIZING_FILES,
     * CONFIG_ERROR_INVALID_FIELD, CONFIG_ERROR_SECURE_MODE, CONFIG_ERROR_INVALID_PATH
     */
	public int configure(String endereco, String lojaId, String terminalId)
	{
		// Returns the native result code unchanged; CONFIG_OK is 0.
		return jclisitefi.configuraIntSiTefInterativo(endereco, lojaId, terminalId);
	}
	
	/**
     * Configure the address and store/terminal numbers of <i>SiTef</i> with additional parameters.
     * The communication parameters may be [IP:Port] (TCP / IP) or [CR:ComPort:ComVel].
     * 
     * @param endereco IP:Port or [CR:ComPort:ComVel]
     * @param lojaId Store number.
     * @param terminalId Terminal number.
     * @param parms Additional configuration parameters; null is sent as an empty string.
     * @return One of values: CONFIG_OK, CONFIG_ERROR_INVALID_SITEF_ADDRESS, CONFIG_ERROR_INVALID_STORE_ID,
     * CONFIG_ERROR_INVALID_TERMINAL_ID, CONFIG_ERROR_MISSING_COLLECT_FUNCTION,
     * CONFIG_ERROR_MISSING_RECEIVE_FUNCTION, CONFIG_ERROR_TCPIP_SETUP, CONFIG_ERROR_OUT_OF_MEMORY,
     * CONFIG_ERROR_CLISITEF_LIBRARY_NOT_FOUND, CONFIG_ERROR_MAX_SITEF_IP_REACHED, CONFIG_ERROR_INITIALIZING_FILES,
     * CONFIG_ERROR_INVALID_FIELD, CONFIG_ERROR_SECURE_MODE, CONFIG_ERROR_INVALID_PATH
     */
	public int configure(String endereco, String lojaId, String terminalId, String parms)
	{
		return jclisitefi.configuraIntSiTefInterativoEx(endereco, lojaId, terminalId, (parms == null) ? "" : parms);
	}

	/**
	 * Start a Transaction with NSU and fiscal coupon.<br>
	 * Example:<br>
	 * <br><b>SiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "100,01", "000000", "dd/MM/yyyy", "hhmmss" , "001", null);</b>
	 * 
	 * @param functionId Transaction code number ({@link CliSiTef#FUNCTION_CREDIT}).
	 * @param value Transaction amount.
	 * @param fiscalDoc Fiscal coupon.
	 * @param strDate NSU date format ("dd/MM/yyyy").
	 * @param timeStr NSU time format ("hhmmss").
	 * @param socioTorcedorCardId Membre card number.
	 * @param extraData Optional string to use extra functionalities.
	 * @return One of results: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_INTERACTIVE_PROCESS, 
	 * STATUS_ERROR_INVALID_FUNCTION_CODE, STATUS_ERROR_INVALID_FUNCTION_CALL, STATUS_ERROR_MISSING_PARAMETER, 
	 * STATUS_ERROR_MISSING_AMOUNT, STATUS_ERROR_FUNCTION_NOT_AVAILABLE, STATUS_ERROR_TLS, STATUS_ERROR_OUT_OF_MEMORY 
	 * or STATUS_ERROR_SITEF_SERVER_OFFLINE, STATUS_OK.
	 * @throws Exception When no listener set.
	 */
	public synchronized int startTransaction(int functionId, String value, String fiscalDoc, String strDate, String timeStr, 
			String socioTorcedorCardId, String extraData) throws Exception
	{
		// Checked before the native call, so without a listener nothing is sent to SiTef.
		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// A null extraData is sent as an empty string; the other arguments go through as given.
		int retorno = jclisitefi.iniciaFuncaoSiTefInterativo(functionId, value, fiscalDoc, strDate, timeStr, socioTorcedorCardId, (extraData==null) ? "" : extraData);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
		{
			// Saved only when the operation must continue, so a call that ends or fails at once
			// leaves the previous transaction's values in place. They are stored before the loop,
			// so they stay set even if the loop ends with an error code.
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = strDate;
			currentFiscalTime = timeStr;
			// The loop's final code, never 10000, is what the caller receives.
			retorno = funcInternas.processoIterativo(retorno);
		}
		
		return retorno;
	}

	/**
	 * Initialize a Bill Payment transaction.
	 * 
	 * @param fiscalDoc Fiscal coupon.
	 * @param strDate NSU date format ("dd/MM/yyyy").
	 * @param timeStr NSU time format ("hhmmss").
	 * @param barcodeData Data coming from barcode reader.
	 * @param extraData Optional string to use extra functionalities.
	 * @return One of results: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_INTERACTIVE_PROCESS, 
	 * STATUS_ERROR_INVALID_FUNCTION_CODE, STATUS_ERROR_INVALID_FUNCTION_CALL, STATUS_ERROR_MISSING_PARAMETER, 
	 * STATUS_ERROR_MISSING_AMOUNT, STATUS_ERROR_FUNCTION_NOT_AVAILABLE, STATUS_ERROR_TLS, STATUS_ERROR_OUT_OF_MEMORY 
	 * or STATUS_ERROR_SITEF_SERVER_OFFLINE, STATUS_OK.
	 * @throws Exception When no listener set.
	 */
	public synchronized int startBillPayment(String fiscalDoc, String strDate, String timeStr, String barcodeData, String extraData) throws Exception
	{
		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Same flow as startTransaction(), but the operation starts from barcode data and has no
		// function code or amount.
		int retorno = jclisitefi.correspondenteBancarioSiTefInterativo(fiscalDoc, strDate, timeStr, barcodeData, (extraData == null) ? "" : extraData);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
		{
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = strDate;
			currentFiscalTime = timeStr;
			retorno = funcInternas.processoIterativo(retorno);
		}
		
		return retorno;
	}
	
	/**
	 * Start a self-service Transaction with NSU and fiscal coupon.<br>
	 * 
	 * @param functionId Transaction code number ({@link CliSiTef#FUNCTION_CREDIT}).
	 * @param value Transaction amount.
	 * @param fiscalDoc Fiscal coupon.
	 * @param strDate NSU date format ("dd/MM/yyyy").
	 * @param timeStr NSU time format ("hhmmss").
	 * @param socioTorcedorCardId Membre card number.
	 * @param extraData Optional string to use extra functionalities.
	 * @param operatorId Operator code.
	 * @return One of results: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_INTERACTIVE_PROCESS, 
	 * STATUS_ERROR_INVALID_FUNCTION_CODE, STATUS_ERROR_INVALID_FUNCTION_CALL, STATUS_ERROR_MISSING_PARAMETER, 
	 * STATUS_ERROR_MISSING_AMOUNT, STATUS_ERROR_FUNCTION_NOT_AVAILABLE, STATUS_ERROR_TLS, STATUS_ERROR_OUT_OF_MEMORY 
	 * or STATUS_ERROR_SITEF_SERVER_OFFLINE, STATUS_OK.
	 * @throws Exception When no listener set. 
	 */
	@Deprecated
	public synchronized int startSelfServiceTransaction(int functionId, String value, String fiscalDoc, String strDate, String timeStr, 
			String socioTorcedorCardId, String extraData, String operatorId) throws Exception
	{
		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Same flow as startTransaction(), with the operator code as an extra argument.
		int retorno = jclisitefi.iniciaFuncaoAASiTefInterativo(functionId, value, fiscalDoc, strDate, timeStr, socioTorcedorCardId, (extraData==null) ? "" : extraData, operatorId);
		if (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
		{
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = strDate;
			currentFiscalTime = timeStr;
			retorno = funcInternas.processoIterativo(retorno);
		}
		
		return retorno;
	}

	/**
     * Finishes the last transaction, confirming or cancelling it.
     * Use true to confirm or false to cancel the transaction.
     * <br><br>
     * <b>For correct operation of this method, the last transaction done must have passed through startTransaction,
     * startBillPayment or startSelfServiceTransaction.</b>
     * 
     * @param confirmed Set to true to confirm the transaction or false to cancel it.
     * @return One of results: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED or STATUS_ERROR_INVALID_FUNCTION_CALL, 
     * STATUS_ERROR_OUT_OF_MEMORY, STATUS_ERROR_MISSING_PARAMETER, STATUS_ERROR_INTERACTIVE_PROCESS.
     * @throws Exception When can not find previous transaction.
     */
	public synchronized int finishTransaction(boolean confirmed) throws Exception
	{
		// All three saved values are required, and only a start call that returned 10000 sets
		// them.
		if ((currentFiscalDoc == null) || (currentFiscalDate == null) || (currentFiscalTime == null))
			throw new Exception("Last transaction made not found.");
		
		// true is sent as 1 and false as 0; the last argument is always an empty string.
		int retorno = jclisitefi.finalizaFuncaoSiTefInterativo(confirmed?(short)1:(short)0, currentFiscalDoc, currentFiscalDate, currentFiscalTime, "");
		// The finish result goes through the same loop: a 10000 is continued through the listener,
		// and any other code is returned as is.
		retorno = funcInternas.processoIterativo(retorno);
		
		return retorno;
	}

	/**
	 * Finishes the given transaction, confirming or cancelling it.
	 * Use true to confirm or false to cancel the transaction.<br>
	 * Example:<br>
	 * <br><b>int result = SiTef.finishTransaction(true, "10", "01/01/2001", "010101");</b>
	 * 
	 * @param confirmed Set to true to confirm the transaction or false to cancel it.
     * @param fiscalDoc Fiscal coupon 
     * @param strDate Date fmt (dd/mm/aaaa) 
     * @param timeStr Time fmt (hhmmss) 
     * @return One of results: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED or STATUS_ERROR_INVALID_FUNCTION_CALL, 
     * STATUS_ERROR_OUT_OF_MEMORY, STATUS_ERROR_MISSING_PARAMETER, STATUS_ERROR_INTERACTIVE_PROCESS.
	 */
	public synchronized int finishTransaction(boolean confirmed, String fiscalDoc, String strDate, String timeStr)
	{
		// Uses only the given values; the saved fields of the last started transaction are neither
		// read nor changed.
		int retorno = jclisitefi.finalizaFuncaoSiTefInterativo(confirmed?(short)1:(short)0, fiscalDoc, strDate, timeStr, "");
		retorno = funcInternas.processoIterativo(retorno);
		
		return retorno;
	}

	/**
	 * Return the number of pending transactions kept by <i>CliSiTef</i> for the last transaction's
	 * fiscal coupon and date.
	 * 
	 * @return Returns the amount of pending transactions.
	 * @throws Exception When no transaction was done previously.
	 */
	public int getQttPendingTransactions() throws Exception
	{
		// The time is not needed here, so only the coupon and the date are checked.
		if ((currentFiscalDoc == null) || (currentFiscalDate == null))
			throw new Exception("No transaction done previously.");
		
		// The native call takes the date first and the coupon second.
		return jclisitefi.obtemQuantidadeTransacoesPendentes(currentFiscalDate, currentFiscalDoc);
	}

	/**
     * Call the JNI function that returns the service version.
     *
     * @return CliSiTef and CliSiTefI versions, separated by "/".
     * @throws Exception When the native call returns an error code.
     */
    public String getVersion() throws Exception
    {
    	// The version getters are read only after this call returns 0. The result has the form
    	// "<CliSiTef>/<CliSiTefI>".
    	int result = jclisitefi.obtemVersao();
    	if (result != 0)
    		throw new Exception("getVersion returned [" + result + "].");
    	
    	return jclisitefi.getVersaoCliSiTef() + "/" + jclisitefi.getVersaoCliSiTefI();
    }

	/**
	 * Resend the backed up messages that have not reached the authorizer.
	 * 
	 * @return One of values: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED.
	 */
	public int submitPendingMessages()
	{
		return jclisitefi.descarregaMensagens();
	}

	/**
	 * Access the value of a <i>SiTef</i> parameter.
	 * 
	 * @param paramID Parameter ID.
	 * @param paramName Parameter name.
	 * @return Result of the native call.
	 */
	public int getSettings(int paramID, String paramName)
	{
		return jclisitefi.obtemParametrosSiTef(paramID, paramName);
	}

	/**
	 * Loads a file with names (keys) and translations.
	 * 
	 * @param crypFile Path to the crypto file.
	 * @return One of values: STATUS_OK, STATUS_ERROR_MODULE_NOT_INITIALIZED or STATUS_ERROR_OUT_OF_MEMORY 
	 * @throws UnsatisfiedLinkError When the native library can not be linked.
	 */
	public int loadTranslationFile(String crypFile) throws UnsatisfiedLinkError
	{
		// The same path is passed as both arguments.
		return jclisitefi.carregaArquivosTraducao(crypFile, crypFile);
	}

}
