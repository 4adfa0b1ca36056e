/*
 * Checks and registers discounts for a supporter card. Amounts are passed as comma-decimal
 * strings, and each call returns a status code.
 */
package br.com.jaldazo.sitef.modules;

public interface ISocioTorcedor
{
	public int verifyDiscount(String socioTorcedorCardId, int installments, String valorParc1, String customerCode) throws Exception;

	public int registerDiscount(String socioTorcedorCardId, String fiscalDoc, String strDate, String timeStr, String totalAmount, String customerCode, int installments) throws Exception;
}
