/*
 * Loading happens once, in the static block, so every native method is bound before any instance
 * exists. An interactive function is one start call followed by repeated
 * continuaFuncaoSiTefInterativo calls. Between calls, Java reads the step from the getters and
 * sets its answer and decision through the two setters. Calls from several threads on one instance
 * would share these fields.
 */
package br.com.jaldazo.sitef;

/**
 * JNI binding to the native library. The native side leaves the results of a call in the fields
 * below, read through the getters, and reads the two values the loop sets (buffer and
 * continuaNavegacao) on the next continue call.
 */
public class JCliSiTefI
{
	/**
	 * If the library cannot be found, loadLibrary throws and the class fails to initialise, so no
	 * method of this class can be reached.
	 */
	static
	{
		System.loadLibrary("clisitef");
	}

	//Set by the native side
	private int proximoComando;
	/**
	 * Together with proximoComando, the field type and the two length limits describe what the
	 * current step asks for. Java has no setter for them, so they keep what the last native call
	 * left until the next one.
	 */
	private int tipoCampo;
	private int tamanhoMinimo;
	private int tamanhoMaximo;
	/**
	 * String fields start empty, so the getters return a non-null string until the native side
	 * first writes them.
	 */
	private String dadosSaida = "";
	private int tipoTrilha1;
	private String trilha1 = "";
	private int tipoTrilha2;
	private String trilha2 = "";
	private String senha = "";
	private String campo = "";
	private String chaveSeguranca = "";
	private String versaoCliSiTef = "";
	private String versaoCliSiTefI = "";
	private int tipoCodigoEmBarras;
	//Set by the native side for a step and by the loop for the answer
	private String buffer = "";
	//Set by the loop
	private int continuaNavegacao;

	//Configuration
	public native int configuraIntSiTefInterativo(String endereco, String lojaId, String terminalId);
	/**
	 * Takes the same three values as configuraIntSiTefInterativo plus a parms string.
	 */
	public native int configuraIntSiTefInterativoEx(String endereco, String lojaId, String terminalId, String parms);

	//Transactions
	public native int iniciaFuncaoSiTefInterativo(int functionId, String value, String fiscalDoc, String strDate, String timeStr, String socioTorcedorCardId, String extraData);
	public native int correspondenteBancarioSiTefInterativo(String fiscalDoc, String strDate, String timeStr, String barcodeData, String extraData);
	public native int iniciaFuncaoAASiTefInterativo(int functionId, String value, String fiscalDoc, String strDate, String timeStr, String socioTorcedorCardId, String extraData, String operatorId);
	/**
	 * Takes no arguments because its input comes from buffer and continuaNavegacao. Both must be
	 * set before each call, and the step it returns is read from the fields afterwards.
	 */
	public native int continuaFuncaoSiTefInterativo();
	/**
	 * confirma is a short, so the caller turns its yes/no decision into a number before calling.
	 */
	public native int finalizaFuncaoSiTefInterativo(short confirma, String fiscalDoc, String strDate, String timeStr, String parms);
	public native int obtemQuantidadeTransacoesPendentes(String strDate, String fiscalDoc);
	public native int obtemVersao();
	public native int descarregaMensagens();
	public native int obtemParametrosSiTef(int paramID, String paramName);
	public native int carregaArquivosTraducao(String arquivo1, String arquivo2);

	//PinPad
	public native int verificaPresencaPinPad();
	public native int abrePinPad();
	public native int fechaPinPad();
	public native int obtemInformacoesPinPad();
	public native int escreveMensagemPinPad(String msg);
	public native int escreveMensagemPermanentePinPad(String msg);
	public native int leSimNaoPinPad(String msg);
	public native int leCartaoSeguro(String msg);
	/**
	 * The timeout is in seconds and typed short, so values above 32767 cannot be passed.
	 */
	public native int leCartaoDiretoSeguro(String msg, short timeOutInSeconds);
	public native int leTrilhaChipInterativo(int tipoTrilha);
	public native int leTrilha3(String msg);
	public native int leSenhaInterativo(String msg);
	public native int leSenhaDiretoEx(String msg, String pan, short minLength);
	public native int obtemDadoPinPadEx(String msg, String mascara, String mascaraDados);
	public native int obtemDadoPinPadDiretoEx(String msg, String mascara, String mascaraDados);
	/**
	 * Both the timeout and the echo flag are shorts.
	 */
	public native int leCampoPinPad(String msg, short timeOutInSeconds, short eco);
	public native int leCampoCriptografadoPinPad(String msg, String masterKeyID, short minLen, short maxLen);
	public native int leDigitoPinPad(String msg);
	public native int leDoisDigitosPinPad(String msg);
	public native int obtemChaveSeguranca(String keyName, String keyIndex);

	//Barcode
	public native int validaCampoCodigoEmBarras(String barcode);

	//SPTrans
	public native int obtemStatusLeitoraSPTrans();

	//SocioTorcedor
	public native int consultaQtdeDescontoSocioTorcedor(String socioTorcedorCardId, int installments, String valorParc1, String customerCode);
	public native int registraDescontoSocioTorcedorSequencial(String socioTorcedorCardId, String fiscalDoc, String strDate, String timeStr, String totalAmount, String customerCode, int installments);

	//Vidalink
	public native int iniciaFuncaoSiTefInterativoConsultaVidalink(String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String extraData);
	public native int informaProdutoVendaVidalink(short productCode, String description, short quantity, String amount);
	public native int iniciaFuncaoSiTefInterativoVendaVidalink(String cardId, short parcels, String fiscalDoc, String fiscalDate, String fiscalTime, String extraData);
	public native int informaProdutoCancelamentoVidalink(short productCode, String description, short quantity);
	public native int iniciaFuncaoSiTefInterativoCancelamentoVidalink(short parcels, short type, String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String originalNsu, String originalDate, String extraData);

	//Getters and setters
	public int getProximoComando() { return proximoComando; }
	public int getTipoCampo() { return tipoCampo; }
	public int getTamanhoMinimo() { return tamanhoMinimo; }
	public int getTamanhoMaximo() { return tamanhoMaximo; }
	public String getBuffer() { return buffer; }
	/**
	 * setBuffer replaces the whole buffer, which overwrites the data the native side left there
	 * for the step. Read getBuffer first if that data is still needed.
	 */
	public void setBuffer(String buffer) { this.buffer = buffer; }
	public void setContinuaNavegacao(int continuaNavegacao) { this.continuaNavegacao = continuaNavegacao; }
	public String getDadosSaida() { return dadosSaida; }
	public int getTipoTrilha1() { return tipoTrilha1; }
	public String getTrilha1() { return trilha1; }
	public int getTipoTrilha2() { return tipoTrilha2; }
	public String getTrilha2() { return trilha2; }
	public String getSenha() { return senha; }
	public String getCampo() { return campo; }
	public String getChaveSeguranca() { return chaveSeguranca; }
	public String getVersaoCliSiTef() { return versaoCliSiTef; }
	public String getVersaoCliSiTefI() { return versaoCliSiTefI; }
	public int getTipoCodigoEmBarras() { return tipoCodigoEmBarras; }
}
