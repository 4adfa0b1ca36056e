package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Thin wrapper that passes the reader status straight from the shared JCliSiTefI instance.
 */
public class SPTrans implements ISPTrans
{
	private JCliSiTefI jclisitefi;
	
	//Constructor
	public SPTrans(JCliSiTefI jclisitefi)
	{
		this.jclisitefi = jclisitefi;
	}

	/**
	 * Obtains the status of the SPTrans reader.
	 * 
	 * @return One of these values: STATUS_OK or STATUS_ERROR_INVALID_FUNCTION_CALL.
	 */
	@Override
	public int readerStatus()
	{
		return jclisitefi.obtemStatusLeitoraSPTrans();
	}
}
