/*
 * Barcode checks: validate returns a status code, and getBarcodeType gives the type that
 * validation found.
 */
package br.com.jaldazo.sitef.modules;

public interface IBarcode
{
	public int validate(String barcode);

	public int getBarcodeType();
}
