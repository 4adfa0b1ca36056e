/*
 * A single reader-status query that returns an int code.
 */
package br.com.jaldazo.sitef.modules;

public interface ISPTrans
{
	public int readerStatus();
}
