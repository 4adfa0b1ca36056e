package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Thin wrapper over the shared JCliSiTefI instance that keeps no state of its own.
 */
public class Barcode implements IBarcode
{
	private JCliSiTefI jclisitefi;
	
	//Constructor
	public Barcode(JCliSiTefI jclisitefi)
	{
		this.jclisitefi = jclisitefi;
	}

	/**
	 * Validate the barcode read.
	 *
	 * @param barcode Barcode read.
	 * @return One of values: STATUS_ERROR_MODULE_NOT_INITIALIZED, STATUS_OK or one of the error codes.
	 */
	@Override
	public int validate(String barcode)
	{
		return jclisitefi.validaCampoCodigoEmBarras(barcode);
	}

	/**
	 * Obtains the type of barcode validated.
	 * 
	 * @return Value corresponding to the type of barcode validated recently.
	 */
	@Override
	public int getBarcodeType()
	{
		// Reflects the most recent validate() call, so call validate() first.
		return jclisitefi.getTipoCodigoEmBarras();
	}
}
