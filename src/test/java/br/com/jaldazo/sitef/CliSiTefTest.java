/*
 * JUnit tests that drive CliSiTef end to end. Each test configures a fresh instance, answers its
 * prompts through a scripted listener, and asserts on the returned status codes and on the steps
 * the listener recorded. Pinpad tests first write a line-per-read script to the file named by
 * PINPAD_SCRIPT and then open the pinpad. tearDown deletes that file so tests stay independent.
 * Receipts and other shown data are read back, by field type, from the recorded command 0 steps.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every job of CliSiTef and its modules, run against the native stand-in (stubs/clisitef). */
public class CliSiTefTest
{
	/**
	 * Fixed date, time and card number shared by the tests. The card ends in 1111, which the
	 * masked-receipt checks expect.
	 */
	private static final String D = "15/12/2026", T = "101010", CARD = "4111111111111111";
	/**
	 * Track 1 and track 2 of CARD, returned by the scripted pinpad on a CARD line.
	 */
	private static final String TRACK1 = "B4111111111111111^CLIENTE^2512", TRACK2 = "4111111111111111=2512";
	/** ISO 9564 format 0 block of PIN 1234 and that card: 041234FFFFFFFFFF xor 0000111111111111. */
	private static final String PIN_BLOCK = "041225EEEEEEEEEE";

	/** Answers commands 20, 21, 30 and 34 from a queue and keeps every step it is shown. */
	private static class Script implements ICliSiTefListener
	{
		/**
		 * Answers taken in order by commands 20, 21, 30 and 34. remove throws
		 * NoSuchElementException if a test queues too few.
		 */
		final Deque<String> answers = new ArrayDeque<>();
		/**
		 * Every event recorded as command/fieldType:input, in call order, for later assertions.
		 */
		final List<String> steps = new ArrayList<>();
		/**
		 * -1 matches no command, so by default the listener never aborts.
		 */
		int abortOn = -1;

		@Override
		public int clisitefEvent(int command, int fieldType, int minLength, int maxLength, byte[] input, StringBuffer output)
		{
			// Recorded before the abort check, so the step that aborts still appears in steps.
			steps.add(command + "/" + fieldType + ":" + new String(input));
			// Returning 1 stops the operation. listenerAbortEndsTheOperation expects
			// STATUS_ERROR_ABORTED_BY_OPERATOR as the result.
			if (command == abortOn)
				return 1;
			// Only these commands take an answer. Every other command only shows data and gets 0,
			// with output left untouched.
			if ((command == 20) || (command == 21) || (command == 30) || (command == 34))
				output.append(answers.remove());
			return 0;
		}

		/** The data of the last command 0 step of that field type. */
		String data(int fieldType)
		{
			// Keeps overwriting, so the last matching step wins. Stays null if that field type was
			// never shown. The colon in the prefix keeps field 12 from matching 121.
			String res = null;
			for (String st : steps)
				if (st.startsWith("0/" + fieldType + ":"))
					res = st.substring(st.indexOf(':') + 1);
			return res;
		}
	}

	private final Script s = new Script();
	private CliSiTef c;
	/**
	 * The PINPAD_SCRIPT environment variable must be set. If it is missing, new File throws
	 * NullPointerException and every test fails at construction.
	 */
	private final File script = new File(System.getenv("PINPAD_SCRIPT"));

	@Before
	public void setUp()
	{
		// A fresh CliSiTef for each test, with the shared Script as its listener.
		c = new CliSiTef(s);
		// Tests that need an unconfigured instance reconfigure this one with a bad address, as
		// notConfigured does.
		assertEquals(CliSiTef.CONFIG_OK, c.configure("127.0.0.1:4096", "00000001", "REST0001"));
	}

	@After
	public void tearDown()
	{
		// Runs even for tests that never wrote the script. File.delete then just returns false.
		script.delete();
	}

	private void answer(String... a)
	{
		s.answers.addAll(Arrays.asList(a));
	}

	private void pinpad(String... lines) throws Exception
	{
		// These lines are the pinpad's scripted inputs, one per read. open must succeed before any
		// read.
		Files.write(script.toPath(), Arrays.asList(lines));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.open());
	}

	@Test
	public void configureChecksAddressStoreAndTerminal()
	{
		// An empty address is refused.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_SITEF_ADDRESS, c.configure("", "1", "REST0001"));
		// Nine digits is refused as a store id, while one digit and eight digits pass.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_STORE_ID, c.configure("127.0.0.1", "123456789", "REST0001"));
		// A six-character terminal id is refused. Every terminal id accepted in this test has
		// eight characters.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_TERMINAL_ID, c.configure("127.0.0.1", "1", "REST01"));
		// A serial-style address and a null fourth parameter are both accepted.
		assertEquals(CliSiTef.CONFIG_OK, c.configure("CR:ttyS0:9600", "1", "REST0001", null));
		assertEquals(CliSiTef.CONFIG_OK, c.configure("localhost", "12345678", "ABCD1234"));
	}

	@Test
	public void transactionIsFinishedAndPendingCounted() throws Exception
	{
		// Two answers per transaction, a card number and then 1: first for T1, then for T2.
		answer(CARD, "1", "4222222222222", "1");
		assertEquals(CliSiTef.STATUS_OK, c.startTransaction(CliSiTef.FUNCTION_CREDIT, "100,01", "T1", D, T, "", null));
		// Field 121 carries the receipt text, read back from the listener's command 0 steps.
		String receipt = s.data(121);
		assertTrue(receipt, receipt.contains("CREDITO") && receipt.contains("R$ 100,01")
				&& receipt.contains("************1111") && receipt.contains("CUPOM FISCAL: T1"));
		assertNotNull(s.data(122));
		// T1 stays pending until it is finished.
		assertEquals(1, c.getQttPendingTransactions());
		assertEquals(CliSiTef.STATUS_OK, c.startTransaction(CliSiTef.FUNCTION_DEBIT, "5,00", "T2", D, T, "", ""));
		// the form with arguments cancels T1 and leaves the last transaction (T2) alone
		assertEquals(CliSiTef.STATUS_OK, c.finishTransaction(false, "T1", D, T));
		assertTrue(s.steps.contains("3/0:TRANSACAO CANCELADA"));
		// Cancelling T1 leaves only T2 pending. The no-argument form with true then ends T2,
		// bringing the count to 0.
		assertEquals(1, c.getQttPendingTransactions());
		assertEquals(CliSiTef.STATUS_OK, c.finishTransaction(true));
		assertEquals(0, c.getQttPendingTransactions());
	}

	@Test
	public void billPayment() throws Exception
	{
		// A 44-digit code starting with 8, the shape that barcodeTypeFromTheDigits reports as type
		// 2.
		String barcode = "8" + "1".repeat(43);
		// Answers in order: the barcode, the amount, then a confirming 1.
		answer(barcode, "50,00", "1");
		assertEquals(CliSiTef.STATUS_OK, c.startBillPayment("B1", D, T, "", null));
		assertTrue(s.data(121).contains("CODIGO DE BARRAS: " + barcode));
		assertTrue(s.data(121).contains("R$ 50,00"));
		assertEquals(1, c.getQttPendingTransactions());
		assertEquals(CliSiTef.STATUS_OK, c.finishTransaction(true));
	}

	/**
	 * startSelfServiceTransaction is deprecated, and the annotation silences the compiler's
	 * warning for this call.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void selfServiceTransaction() throws Exception
	{
		answer(CARD, "1");
		// The eighth argument is the operator, which shows up in field 122 below.
		assertEquals(CliSiTef.STATUS_OK, c.startSelfServiceTransaction(CliSiTef.FUNCTION_DEBIT, "10,00", "S1", D, T, "", null, "OP7"));
		assertTrue(s.data(122).contains("DEBITO"));
		assertTrue(s.data(122).contains("OPERADOR: OP7"));
		assertEquals(1, c.getQttPendingTransactions());
		assertEquals(CliSiTef.STATUS_OK, c.finishTransaction(true));
	}

	@Test
	public void versionHasBothParts() throws Exception
	{
		// Expects two non-empty parts around a single slash. A second slash would make the length
		// check fail.
		String[] v = c.getVersion().split("/");
		assertEquals(2, v.length);
		assertFalse(v[0].isEmpty() || v[1].isEmpty());
	}

	@Test
	public void submitPendingMessages()
	{
		assertEquals(CliSiTef.STATUS_OK, c.submitPendingMessages());
	}

	@Test
	public void settingsComeFromTheConfigureParameters()
	{
		// The fourth parameter is a bracketed list of key=value pairs separated by semicolons.
		assertEquals(CliSiTef.CONFIG_OK, c.configure("127.0.0.1", "1", "REST0001", "[TipoPinPad=3;Timeout=30]"));
		// Mode 0 looks a value up by its key.
		assertEquals(30, c.getSettings(0, "Timeout"));
		// Mode 1 with an empty key returns 3, the value given for TipoPinPad.
		assertEquals(3, c.getSettings(1, ""));
		// Reconfiguring with null drops the earlier settings, so the lookup after it fails.
		assertEquals(CliSiTef.CONFIG_OK, c.configure("127.0.0.1", "1", "REST0001", null));
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, c.getSettings(0, "Timeout"));
	}

	@Test
	public void translationFileMustExist() throws Exception
	{
		File f = File.createTempFile("traducao", ".txt");
		try
		{
			// Loading succeeds only while the file exists. The same path is refused after the
			// delete.
			assertEquals(CliSiTef.STATUS_OK, c.loadTranslationFile(f.getPath()));
		}
		finally
		{
			f.delete();
		}
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, c.loadTranslationFile(f.getPath()));
	}

	@Test
	public void pinpadPresenceOpenInformationAndMessages() throws Exception
	{
		// Before any script is written, the pinpad is absent and open fails.
		assertFalse(c.pinpad.isPresent());
		assertEquals(CliSiTef.STATUS_ERROR_PINPAD_DEVICE, c.pinpad.open());
		pinpad("1", "2");
		assertTrue(c.pinpad.isPresent());
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.setDisplayMessage("BEM VINDO", true));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.setDisplayMessage("VALOR 10,00"));
		// getInformation fills the buffer. The test checks how it ends: the LINES count, the last
		// shown message, then the permanent idle message.
		StringBuffer info = new StringBuffer("old");
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.getInformation(info));
		// The form with true sets the IDLE text and the plain form sets the DISPLAY text, so both
		// appear.
		assertTrue(info.toString(), info.toString().matches(".*LINES=2;DISPLAY=VALOR 10,00;IDLE=BEM VINDO"));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.close());
		// After close the call fails, and the buffer still ends with the idle text from the
		// earlier successful call.
		assertEquals(CliSiTef.STATUS_ERROR_PINPAD_DEVICE, c.pinpad.getInformation(info));
		assertTrue(info.toString().endsWith("IDLE=BEM VINDO"));
	}

	@Test
	public void directReads() throws Exception
	{
		// Each line answers one of the reads below in order. The last line, CANCEL, makes the
		// final readField throw.
		pinpad("CARD " + TRACK1 + "|" + TRACK2, "1234", "5678", "42", "OK", "7", "42", "11987654321", "CANCEL");
		StringBuffer t1Type = new StringBuffer(), t1 = new StringBuffer(), t2Type = new StringBuffer(), t2 = new StringBuffer();
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.readCard("PASSE O CARTAO", (short)20, t1Type, t1, t2Type, t2));
		// Both tracks report type 1 along with their data.
		assertEquals(Arrays.asList("1", TRACK1, "1", TRACK2), Arrays.asList(t1Type.toString(), t1.toString(), t2Type.toString(), t2.toString()));
		// Returns the format 0 block of the scripted 1234 combined with CARD, worked out in
		// PIN_BLOCK.
		assertEquals(PIN_BLOCK, c.pinpad.readPIN("SENHA", CARD, (short)4));
		assertEquals("5678", c.pinpad.readField("CAMPO", (short)10));
		String encrypted = c.pinpad.readEncryptedField("CAMPO", "KEY1", (short)2, (short)4);
		// The result is four hex digits but not the plain hex of the typed 42, so the value came
		// back enciphered under KEY1.
		assertTrue(encrypted, encrypted.matches("[0-9A-F]{4}") && !encrypted.equals("3432"));
		// OK counts as yes and is returned as 1.
		assertEquals(1, c.pinpad.readYesNo("CONFIRMA?"));
		assertEquals(7, c.pinpad.readDigit("DIGITO"));
		assertEquals(42, c.pinpad.readTwoDigits("DIGITOS"));
		StringBuffer out = new StringBuffer();
		// The typed digits are laid out by the third argument, where # stands for one digit,
		// giving (11) 98765-4321.
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.getData("TELEFONE", "99999999999", "(##) #####-####", out));
		assertEquals("(11) 98765-4321", out.toString());
		StringBuffer key = new StringBuffer();
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.getSecurityKey("MK", "01", key));
		// Thirty-two hex digits, that is a 16-byte key.
		assertTrue(key.toString().matches("[0-9A-F]{32}"));
		Exception e = assertThrows(Exception.class, () -> c.pinpad.readField("CAMPO", (short)10));
		// The aborted status code appears in square brackets in the exception message.
		assertTrue(e.getMessage().contains("[" + CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR + "]"));
	}

	@Test
	public void interactiveReads() throws Exception
	{
		// An empty part before | leaves that track out: the second CARD line has only track 2, and
		// the third has only track 3.
		pinpad("CARD " + TRACK1 + "|" + TRACK2, "CARD |" + TRACK2, "CARD ||T3DATA", "1234", "11987654321");
		// Interactive reads report their data through command 0 steps instead of return values:
		// field 4 is track 1, 5 is track 2, 6 is track 3, 7 is the PIN block and 8 is the
		// formatted data.
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.readCard("PASSE O CARTAO"));
		assertEquals(TRACK1, s.data(4));
		assertEquals(TRACK2, s.data(5));
		// Takes the second CARD line. 51 is accepted here, while 52 is refused in
		// invalidEmvTrackTypeIsRefused.
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.readEMVCard(51));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.readTrack3("PASSE O CARTAO"));
		assertEquals("T3DATA", s.data(6));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.readPIN("SENHA"));
		assertEquals(PIN_BLOCK, s.data(7));
		assertEquals(CliSiTef.STATUS_OK, c.pinpad.getData("TELEFONE", "99999999999", "(##) #####-####"));
		assertEquals("(11) 98765-4321", s.data(8));
		// readPIN also shows its prompt as a command 2 step.
		assertTrue(s.steps.contains("2/0:SENHA"));
	}

	@Test
	public void barcodeTypeFromTheDigits()
	{
		// 44 digits starting with 8 give type 2 and 47 digits give type 1. A 3-digit code is
		// refused and resets the type to 0.
		assertEquals(CliSiTef.STATUS_OK, c.barcode.validate("8" + "2".repeat(43)));
		assertEquals(2, c.barcode.getBarcodeType());
		assertEquals(CliSiTef.STATUS_OK, c.barcode.validate("2".repeat(47)));
		assertEquals(1, c.barcode.getBarcodeType());
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, c.barcode.validate("123"));
		assertEquals(0, c.barcode.getBarcodeType());
	}

	@Test
	public void socioTorcedorRegistersAndCountsDiscounts() throws Exception
	{
		// One confirming answer for the registration.
		answer("1");
		assertEquals(CliSiTef.STATUS_OK, c.socioTorcedor.registerDiscount("98765", "C1", D, T, "100,45", "CLI9", 2));
		assertTrue(s.data(121).contains("CLIENTE: CLI9"));
		// With an empty card id, verifyDiscount asks for it. The answer 98765 is the card
		// registered above, for which field 9 then shows 2.
		answer("98765");
		assertEquals(CliSiTef.STATUS_OK, c.socioTorcedor.verifyDiscount("", 1, "10,00", ""));
		assertEquals("2", s.data(9));
	}

	@Test
	public void vidalinkVerifySaleAndRefund() throws Exception
	{
		// Shows the masked card in field 3, keeping only its last four digits.
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.verify(CARD, "V0", D, T, "123", null));
		assertEquals("************1111", s.data(3));
		// Two queued items. The sale totals 10,50 + 5,00 = 15,50, so each amount is already the
		// line total and is not multiplied by the quantity.
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.prepareSale((short)1, "REMEDIO A", (short)2, "10,50"));
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.prepareSale((short)2, "REMEDIO B", (short)1, "5,00"));
		answer("1", "1");
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.sale(CARD, (short)1, "V1", D, T, null));
		String receipt = s.data(121);
		assertTrue(receipt, receipt.contains("1 REMEDIO A x2 R$ 10,50") && receipt.contains("2 REMEDIO B x1")
				&& receipt.contains("VALOR: R$ 15,50"));
		// The sale consumed the queue, so a second sale with nothing prepared is refused.
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_PARAMETER, c.vidalink.sale(CARD, (short)1, "V1", D, T, null));
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.prepareRefund((short)1, "REMEDIO A", (short)1));
		// The refund uses the queued item and prints the original NSU it was given.
		assertEquals(CliSiTef.STATUS_OK, c.vidalink.refund((short)1, (short)1, CARD, "V2", D, T, "123", "999", "01/12/2026", ""));
		assertTrue(s.data(121).contains("1 REMEDIO A x1"));
		assertTrue(s.data(121).contains("NSU ORIGINAL: 999"));
	}

	@Test
	public void sptransReaderAbsent()
	{
		// With no reader, the status query reports an invalid function call.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_FUNCTION_CALL, c.sptrans.readerStatus());
	}

	@Test
	public void withoutListenerNothingStartsUntilOneIsSet() throws Exception
	{
		// Built without a listener, so every operation that would prompt throws until setListener
		// is called.
		CliSiTef none = new CliSiTef();
		assertThrows(Exception.class, () -> none.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "L1", D, T, "", null));
		assertThrows(Exception.class, () -> none.startBillPayment("L1", D, T, "", null));
		assertThrows(Exception.class, () -> none.pinpad.readPIN("SENHA"));
		assertThrows(Exception.class, () -> none.pinpad.readEMVCard(50));
		assertThrows(Exception.class, () -> none.socioTorcedor.verifyDiscount("1", 1, "1,00", ""));
		assertThrows(Exception.class, () -> none.vidalink.verify(CARD, "L1", D, T, "", ""));
		none.setListener(s);
		answer(CARD, "1");
		assertEquals(CliSiTef.STATUS_OK, none.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "L1", D, T, "", null));
		assertEquals(CliSiTef.STATUS_OK, none.vidalink.verify(CARD, "L1", D, T, "", ""));
		// Ends the pending L1. Its status is not checked.
		none.finishTransaction(true);
	}

	@Test
	public void notConfigured() throws Exception
	{
		// Port 99999 is above the TCP range, so configure fails and leaves the instance unusable.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_SITEF_ADDRESS, c.configure("127.0.0.1:99999", "1", "REST0001"));
		assertEquals(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, c.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "N1", D, T, "", null));
		assertEquals(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, c.submitPendingMessages());
		assertThrows(Exception.class, () -> c.getVersion());
		assertThrows(Exception.class, () -> c.pinpad.isPresent());
		// Refused operations never reach the listener.
		assertTrue(s.steps.isEmpty());
	}

	@Test
	public void badFunctionCodeAndZeroAmountStartNothing() throws Exception
	{
		// 999 is not a function code, and zero or negative amounts count as missing.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_FUNCTION_CODE, c.startTransaction(999, "1,00", "F1", D, T, "", null));
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_AMOUNT, c.startTransaction(CliSiTef.FUNCTION_DEBIT, "0,00", "F1", D, T, "", null));
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_AMOUNT, c.startTransaction(CliSiTef.FUNCTION_CREDIT, "-1,00", "F1", D, T, "", null));
		assertTrue(s.steps.isEmpty());
		// nothing was started, so there is no transaction to count or finish
		assertThrows(Exception.class, () -> c.getQttPendingTransactions());
	}

	@Test
	public void listenerAbortEndsTheOperation() throws Exception
	{
		// Aborts at the first command 23 event. No receipt is shown and nothing is left pending.
		s.abortOn = 23;
		answer(CARD, "1");
		assertEquals(CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR, c.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "A1", D, T, "", null));
		assertNull(s.data(121));
		assertEquals(0, c.getQttPendingTransactions());
		// Answering 0 instead of 1 at the second prompt also aborts, with no listener abort
		// involved.
		answer(CARD, "0");
		s.abortOn = -1;
		assertEquals(CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR, c.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "A1", D, T, "", null));
	}

	@Test
	public void nullOutputBuffersAreRefused() throws Exception
	{
		pinpad("CARD " + TRACK1 + "|" + TRACK2, "1");
		StringBuffer b = new StringBuffer();
		// Null output buffers throw before any pinpad read.
		assertThrows(Exception.class, () -> c.pinpad.getInformation(null));
		assertThrows(Exception.class, () -> c.pinpad.readCard("PASSE", (short)1, b, b, b, null));
		assertThrows(Exception.class, () -> c.pinpad.getData("TEL", "9", "#", null));
		assertThrows(Exception.class, () -> c.pinpad.getSecurityKey("MK", "01", null));
		// Both lines are still in the script file after the refused calls.
		assertEquals(2, Files.readAllLines(script.toPath()).size());
	}

	@Test
	public void invalidEmvTrackTypeIsRefused() throws Exception
	{
		pinpad("CARD " + TRACK1 + "|" + TRACK2);
		// 52 is refused without reaching the listener, and the script keeps its one line.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, c.pinpad.readEMVCard(52));
		assertTrue(s.steps.isEmpty());
		assertEquals(1, Files.readAllLines(script.toPath()).size());
	}

	@Test
	public void finishWithoutPreviousTransaction()
	{
		// Finishing with no transaction started throws with exactly this message.
		Exception e = assertThrows(Exception.class, () -> c.finishTransaction(true));
		assertEquals("Last transaction made not found.", e.getMessage());
	}
}
