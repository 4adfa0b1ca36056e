/*
 * Vidalink card operations. A card can be verified. Products are queued with prepareSale or
 * prepareRefund, and then sale or refund uses the queued items. Amounts are comma-decimal strings,
 * and each call returns a status code.
 */
package br.com.jaldazo.sitef.modules;

public interface IVidalink
{
	public int verify(String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String extraData) throws Exception;

	public int prepareSale(short productCode, String description, short quantity, String amount);

	public int sale(String cardId, short parcels, String fiscalDoc, String fiscalDate, String fiscalTime, String extraData) throws Exception;

	public int prepareRefund(short productCode, String description, short quantity);

	public int refund(short parcels, short type, String cardId, String fiscalDoc, String fiscalDate, String fiscalTime, String cpf, String originalNsu, String originalDate, String extraData) throws Exception;
}
