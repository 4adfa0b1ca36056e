package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Sale and refund are two-step operations. Products are first informed through prepareSale() or
 * prepareRefund(), then sale() or refund() starts the interactive operation.
 */
public class Vidalink implements IVidalink
{
	private JCliSiTefI jclisitef;
	private FuncoesInternas funcInternas;
	
	//Constructor
	public Vidalink(JCliSiTefI jclisitef, FuncoesInternas funcInternas)
	{
		this.jclisitef = jclisitef;
		this.funcInternas = funcInternas;
	}

	/**
	 * Query Vidalink by card informed.
	 * <br><br>
	 * Example:<br>
	 * int result = clisitef.vidalink.verify("12345678901234", "000000", "01/01/2001", "010101", "+000000000000", "");
	 * 
	 * @param cardId Card to query.
	 * @param fiscalDoc Fiscal coupon.
	 * @param fiscalDate Current date (DD / MM / YYYY).
	 * @param fiscalTime Current time (HHMMSS).
	 * @param cpf CPF customer holder or seller.
	 * @param extraData Extra data.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION. 
	 * @throws Exception When listener not set.
	 */
	@Override
	public int verify(String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String extraData) throws Exception
	{
		// Checked before any native call, so nothing is sent without a listener.
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Unlike the start methods in CliSiTef, a null extraData is passed on without conversion
		// to an empty string.
		int ret = jclisitef.iniciaFuncaoSiTefInterativoConsultaVidalink(cardId, fiscalDoc, fiscalDate, fiscalTime, cpf, extraData);
		if (ret == 10000) //OPERACAO NECESSITA SER CONTINUADA
			ret = funcInternas.processoIterativo(ret);
		
		return ret;
	}

	/**
	 * Informs a product for a Vidalink sale.
	 * 
	 * @param productCode Product Code.
	 * @param description Product Description.
	 * @param quantity Quantity.
	 * @param amount Total value.
	 * @return Result of the native call.
	 */
	@Override
	public int prepareSale(short productCode, String description, short quantity, String amount)
	{
		// Not interactive and needs no listener. Call it once per product before sale().
		return jclisitef.informaProdutoVendaVidalink(productCode, description, quantity, amount);
	}

	/**
	 * Starts an interactive Vidalink sale transaction.
	 * The products must be informed before through prepareSale().
	 * 
	 * @param cardId Card to query.
	 * @param parcels Number of installments.
	 * @param fiscalDoc Fiscal coupon.
	 * @param fiscalDate Current date (DD / MM / YYYY).
	 * @param fiscalTime Current time (HHMMSS).
	 * @param extraData Extra data.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_OK.
	 * @throws Exception When listener not set.
	 */
	@Override
	public int sale(String cardId, short parcels, String fiscalDoc, String fiscalDate, String fiscalTime, String extraData) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// These fiscal values are not saved in CliSiTef, so finishTransaction() without arguments
		// does not refer to this sale.
		int ret = jclisitef.iniciaFuncaoSiTefInterativoVendaVidalink(cardId, parcels, fiscalDoc, fiscalDate, fiscalTime, extraData);
		if (ret == 10000) //OPERACAO NECESSITA SER CONTINUADA
			ret = funcInternas.processoIterativo(ret);
		
		return ret;
	}

	/**
	 * Informs a product for a Vidalink refund.
	 * 
	 * @param productCode Product Code.
	 * @param description Product Description.
	 * @param quantity Quantity.
	 * @return Result of the native call.
	 */
	@Override
	public int prepareRefund(short productCode, String description, short quantity)
	{
		// Not interactive and needs no listener. Call it once per product before refund().
		return jclisitef.informaProdutoCancelamentoVidalink(productCode, description, quantity);
	}

	/**
	 * Starts an interactive Vidalink refund transaction.
	 * The products must be informed before through prepareRefund().
	 * 
	 * @param parcels Number of installments.
	 * @param type Token or Cpf type.
	 * @param cardId Card to query.
	 * @param fiscalDoc Fiscal coupon.
	 * @param fiscalDate Current date (DD / MM / YYYY).
	 * @param fiscalTime Current time (HHMMSS).
	 * @param cpf CPF customer holder or seller.
	 * @param originalNsu Original NSU to cancel.
	 * @param originalDate Original Date to cancel (DD / MM / YYYY).
	 * @param extraData Extra data.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION, STATUS_OK.
	 * @throws Exception When listener not set.
	 */
	@Override
	public int refund(short parcels, short type, String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String originalNsu, String originalDate, String extraData) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// originalNsu and originalDate identify the sale being cancelled; all arguments are passed
		// unchanged.
		int ret = jclisitef.iniciaFuncaoSiTefInterativoCancelamentoVidalink(parcels, type, cardId, fiscalDoc, fiscalDate, fiscalTime, cpf, originalNsu, originalDate, extraData);
		if (ret == 10000) //OPERACAO NECESSITA SER CONTINUADA
			ret = funcInternas.processoIterativo(ret);
		
		return ret;
	}
}
