/*
 * Runs one credit sale from the console. main builds CliSiTef with this object as its listener,
 * configures it, starts the sale and confirms it only when startTransaction returns STATUS_OK.
 * While the sale runs, the library calls clisitefEvent for each step, and steps that expect an
 * answer read one line from standard input into output.
 */
package br.com.jaldazo.sitef.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import br.com.jaldazo.sitef.CliSiTef;
import br.com.jaldazo.sitef.ICliSiTefListener;

/**
 * Console example: a listener that prints each step and reads the operator's answers from
 * standard input; it configures, runs a credit sale, confirms it and prints every result.
 */
public class ConsoleExample implements ICliSiTefListener
{
	/**
	 * One reader is kept for the whole run, so lines already buffered from piped input are not
	 * lost between steps.
	 */
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	@Override
	public int clisitefEvent(int command, int fieldType, int minLength, int maxLength, byte[] input, StringBuffer output)
	{
		System.out.println("[" + command + "/" + fieldType + "] " + new String(input));
		// Commands 20 (yes/no), 21 (menu), 30 (field) and 34 (amount) wait for an answer.
		if ((command != 20) && (command != 21) && (command != 30) && (command != 34))
			return 0;
		// Yes/no steps get a fixed prompt and the others show the allowed length, e.g. minLength 1
		// and maxLength 4 print "(1..4)> ".
		System.out.print((command == 20) ? "(1 yes, 0 no)> " : "(" + minLength + ".." + maxLength + ")> ");
		try
		{
			String line = in.readLine();
			if (line == null)
				return -1; // no more input: end the operation
			if (System.console() == null)
				System.out.println(line); // echo piped answers
			// Surrounding whitespace is dropped, so an empty line sends an empty answer and still
			// returns 0.
			output.append(line.trim());
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	public static void main(String[] args) throws Exception
	{
		CliSiTef clisitef = new CliSiTef(new ConsoleExample());
		System.out.println("configure: " + clisitef.configure("127.0.0.1", "00000001", "REST0001"));
		System.out.println("version: " + clisitef.getVersion());

		Date now = new Date();
		String date = new SimpleDateFormat("dd/MM/yyyy").format(now);
		String time = new SimpleDateFormat("HHmmss").format(now);
		// The amount uses a comma as decimal separator, and date and time use the dd/MM/yyyy and
		// HHmmss shapes built just above.
		int ret = clisitef.startTransaction(CliSiTef.FUNCTION_CREDIT, "100,01", "000001", date, time, "", null);
		System.out.println("credit sale: " + ret);
		System.out.println("pending transactions: " + clisitef.getQttPendingTransactions());
		if (ret == CliSiTef.STATUS_OK)
		{
			System.out.println("confirm: " + clisitef.finishTransaction(true));
			System.out.println("pending transactions: " + clisitef.getQttPendingTransactions());
		}
	}
}
