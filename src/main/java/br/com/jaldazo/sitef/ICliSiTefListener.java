package br.com.jaldazo.sitef;

/**
 * Receives each step of an interactive operation from FuncoesInternas.processoIterativo.
 */
public interface ICliSiTefListener
{
	/**
	 * Handles one step of an interactive operation.
	 * 
	 * @param command Next command.
	 * @param fieldType Field type.
	 * @param minLength Minimum length of the answer.
	 * @param maxLength Maximum length of the answer.
	 * @param input Data of the step.
	 * @param output Receives the answer.
	 * @return 0 to continue, any other value to end the operation.
	 */
	public int clisitefEvent(int command, int fieldType, int minLength, int maxLength, byte[] input, StringBuffer output);
}
