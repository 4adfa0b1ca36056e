/*
 * Runs the native interactive loop: while the native call answers 10000, it continues the
 * operation, hands each prompt to the listener and stores the listener's reply and decision before
 * the next continue.
 */
package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.ICliSiTefListener;
import br.com.jaldazo.sitef.JCliSiTefI;

public class FuncoesInternas
{
	private JCliSiTefI jclisitefi;
	private ICliSiTefListener listener;
	
	//Constructor
	public FuncoesInternas(JCliSiTefI jclisitefi, ICliSiTefListener listener)
	{
		this.jclisitefi = jclisitefi;
		this.listener = listener;
	}
	
	public boolean verificaListener()
	{
		return (listener != null);
	}

	//Loop function
	public synchronized int processoIterativo(int retorno)
	{
		StringBuffer dados = new StringBuffer();

		// The first code other than 10000 ends the loop and becomes the caller's result.
		while (retorno == 10000) //OPERACAO NECESSITA SER CONTINUADA
		{
			retorno = jclisitefi.continuaFuncaoSiTefInterativo();
			if (retorno == 10000)
			{
				// Clearing the buffer keeps an earlier reply out of this prompt's answer.
				dados.setLength(0);
				int continuar = listener.clisitefEvent(jclisitefi.getProximoComando(),
													   jclisitefi.getTipoCampo(),
													   jclisitefi.getTamanhoMinimo(),
													   jclisitefi.getTamanhoMaximo(),
													   jclisitefi.getBuffer().getBytes(),
													   dados);
				jclisitefi.setBuffer(dados.toString());
				jclisitefi.setContinuaNavegacao(continuar);
			}
		}
		
		return retorno;
	}
}
