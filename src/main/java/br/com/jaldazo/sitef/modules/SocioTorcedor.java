package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Both operations are interactive. They need the listener and are continued through funcInternas
 * until the native side stops returning 10000.
 */
public class SocioTorcedor implements ISocioTorcedor
{
	private JCliSiTefI jclisitefi;
	private FuncoesInternas funcInternas;
	
	//Constructor
	public SocioTorcedor(JCliSiTefI jclisitefi, FuncoesInternas funcInternas)
	{
		this.jclisitefi = jclisitefi;
		this.funcInternas = funcInternas;
	}

	/**
	 * Queries the discount quantity available for a member card.
	 * <br><br>
	 * Example:<br>
	 * int ret = clisitef.socioTorcedor.verifyDiscount("12345678901234", 12, "01", "");
	 * 
	 * @param socioTorcedorCardId Card to query.
	 * @param installments Value to query discount.
	 * @param valorParc1 Discount value for the first installment.
	 * @param customerCode Client code.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION. 
	 * @throws Exception When listener not set.
	 */
	@Override
	public int verifyDiscount(String socioTorcedorCardId, int installments, String valorParc1, String customerCode) throws Exception
	{
		// Checked before any native call, so nothing is sent without a listener.
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// Arguments are passed unchanged. installments goes as an int and amounts as strings with
		// a comma decimal, as in "100,45".
		int ret = jclisitefi.consultaQtdeDescontoSocioTorcedor(socioTorcedorCardId, installments, valorParc1, customerCode);
		if (ret == 10000) //OPERACAO NECESSITA SER CONTINUADA
			ret = funcInternas.processoIterativo(ret);
		
		return ret;
	}

	/**
	 * Registers a discount for the given member card.
	 * <br><br>
	 * Example:<br>
	 * int ret = clisitef.socioTorcedor.registerDiscount("12345678901234",
	 * </br>                   "AH092",
	 * </br>                   "01/02/2005",
	 * </br>                   "101010",
	 * </br>                   "100,45",
	 * </br>                   "",
	 * </br>                   1);
	 * 
	 * @param socioTorcedorCardId Card to query.
	 * @param fiscalDoc Fiscal coupon.
	 * @param strDate Current date (DD / MM / YYYY).
	 * @param timeStr Current time (HHMMSS).
	 * @param totalAmount Total purchased.
	 * @param customerCode Client code to be registered.
	 * @param installments Value to query discount.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK, STATUS_ERROR_ABORTED_BY_OPERATOR,
	 * STATUS_ERROR_ABORTED_BY_APPLICATION. 
	 * @throws Exception When listener not set.
	 */
	@Override
	public int registerDiscount(String socioTorcedorCardId, String fiscalDoc, String strDate, String timeStr, String totalAmount, String customerCode, int installments) throws Exception
	{
		if (!funcInternas.verificaListener())
			throw new Exception("Listener not set through addCliSiTefListener().");
		
		// These fiscal values are not saved in CliSiTef, so finishTransaction() without arguments
		// does not refer to this operation.
		int ret = jclisitefi.registraDescontoSocioTorcedorSequencial(socioTorcedorCardId, fiscalDoc, strDate, timeStr, totalAmount, customerCode, installments);
		if (ret == 10000) //OPERACAO NECESSITA SER CONTINUADA
			ret = funcInternas.processoIterativo(ret);

		return ret;
	}
}
