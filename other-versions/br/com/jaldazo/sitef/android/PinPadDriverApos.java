/*
 * Emulates a serial PPComp pin pad on top of an IPPCompLib. write parses a framed command, calls
 * the matching library function and stores a response frame, and read hands that frame back in
 * pieces. Commands that only start an operation leave just an ACK, and later reads poll the
 * library's matching continuation call until it stops returning 1 or the timeout ends.
 * Notification text from the library callback is queued by forceNotify and, when present, is
 * returned by read as an NTM frame before the library is polled again. ppCompCmd ties each read
 * back to the last command written.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

final class PinPadDriverApos implements IPinPadDriver {
    private final static String LOGTAG = "PPDriverPPCompLib";

    final private IPPCompLib ppCompLib;
    /**
     * Messages waiting to be sent as NTM frames; every access locks the queue because forceNotify
     * is reached from the library's notify callback while write and read also use it.
     */
    private Queue<String> notifyQueue;
    
    /**
     * Holds one pending response frame and a read cursor, so the host can consume it over several
     * read calls and rewind it after a NAK.
     */
    private final class PPBuffer
    {
        private byte[] Buffer;
        private int ReadPos;

        PPBuffer()
        {
            this.clear();
        }
        
        void clear()
        {
            this.Buffer = new byte[0];
            this.ReadPos = 0;
        }
        
        void reset()
        {
            // Se o buffer comeca com ACK (6), reenvia a partir do byte seguinte
            if ( (this.Buffer.length > 0) && (this.Buffer[0] == PinPadCtrl.ACK) )
                this.ReadPos = 1;
            else
                this.ReadPos = 0;
        }

        public int length() { return (this.Buffer.length - this.ReadPos); }

        /**
         * Replaces the frame with a single control byte, or with nothing when c is null; write
         * uses it to answer an abort with EOT.
         */
        public void setResult(final Byte c)
        {
            this.ReadPos = 0;
            if (c == null)
                this.Buffer = new byte[0];
            else
                this.Buffer = new byte[] { c.byteValue() };
        }

        /**
         * Builds the response frame. A null cmd gives a lone NAK; a null text with retCode 0 gives
         * just the ACK, or nothing; retCode 2 is a notification and is framed as command NTM with
         * code 0. A non-null but empty text still yields a full frame, only without the LLL field.
         */
        public void setResult(final String cmd, final int retCode, final String text, final boolean sendAckNack)
        {
            final int frameCode;
            String frameText;
            String frameCmd;
            this.ReadPos = 0;

            if (cmd == null)
            {
                // NAK
                this.Buffer = new byte[] { PinPadCtrl.NAK };
                return;
            }

            if (text == null)
            {
                if (retCode == 0)
                {
                    if (sendAckNack)
                        this.Buffer = new byte[] { PinPadCtrl.ACK };
                    else
                        this.Buffer = new byte[0];
                    return;
                }

                frameText = "";
            }
            else
            {
                frameText = text;
            }

            if (retCode != 2)
            {
                frameCode = retCode;
                frameCmd = cmd;
            }
            else
            {
                frameCmd = "NTM";
                frameCode = 0;
            }

            // <SYN>CCCRRR[LLL<TXT>]<ETB><CRC16>
            int bufferLen = 10 + frameText.length();
            // The LLL length field is present only when there is text. frameText.length() equals its
            // byte count because ISO-8859-1 writes one byte per char.
            if (frameText.length() > 0)
                bufferLen += 3;
            if (sendAckNack)
                ++bufferLen;
            // 10 counts SYN, CCC, RRR, ETB and the two CRC bytes. Example: GIN, code 0, text ABCDE
            // with ACK gives 10 + 5 + 3 + 1 = 19 bytes.
            this.Buffer = new byte[bufferLen];

            int pos = 0;
            if (sendAckNack)
                this.Buffer[pos++] = PinPadCtrl.ACK;

            this.Buffer[pos++] = PinPadCtrl.SYN;

            // Only the first three characters of frameCmd are sent, and fewer than three throws.
            byte[] cmdBytes = frameCmd.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < 3; i++)
                this.Buffer[pos++] = cmdBytes[i];

            // Only three digits fit, so frameCode is expected to be within 0..999.
            byte[] fieldBytes = String.format(Locale.ENGLISH, "%03d", frameCode).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < 3; i++)
                this.Buffer[pos++] = fieldBytes[i];

            if (frameText.length() > 0)
            {
                byte[] lenBytes = String.format(Locale.ENGLISH, "%03d", frameText.length()).getBytes(StandardCharsets.ISO_8859_1);
                fieldBytes = frameText.getBytes(StandardCharsets.ISO_8859_1);

                for (int i = 0; i < lenBytes.length; i++)
                    this.Buffer[pos++] = lenBytes[i];

                for (int i = 0; i < fieldBytes.length; i++)
                    this.Buffer[pos++] = fieldBytes[i];
            }

            this.Buffer[pos++] = PinPadCtrl.ETB;

            short crc16;
            // Se houver ACK na msg o CRC não deve contar ele
            if (sendAckNack)
                crc16 = PinPadCtrl.crc16(this.Buffer, 2, pos-2);
            else
                crc16 = PinPadCtrl.crc16(this.Buffer, 1, pos-1);

            // The CRC covers CCC through ETB, skipping SYN and any leading ACK; in the 19-byte
            // example pos is 17 after ETB, so indexes 2 to 16 are checked and the CRC is stored
            // high byte first at 17 and 18.
            this.Buffer[pos++] = (byte) ((crc16 >> 8) & 0xff);
            this.Buffer[pos++] = (byte) (crc16 & 0xff);
        }

        /**
         * Copies at most qty unread bytes into output from index 0 and advances the cursor; it
         * returns 0 once the frame is used up, which is what makes read poll the library again.
         */
        public int read(final byte[] output, final int qty)
        {
            int len = qty;
            if ((this.Buffer.length - this.ReadPos) < qty)
                len = this.Buffer.length - this.ReadPos;

            System.arraycopy(this.Buffer, this.ReadPos, output, 0, len);
            this.ReadPos += len;
            return len;
        }
    }

    /**
     * Response waiting for the host; filled by write and by the polling in read.
     */
    private final PPBuffer ppCompResult;
    /**
     * Three-letter code of the last command written; read uses it to pick the continuation call,
     * and a failed abort sets it to null.
     */
    private String ppCompCmd;


    public static boolean isImplemented() { return true; }


    /**
     * Splits the parameter block into fields, each a three-digit decimal length followed by that
     * many characters. Example: "003ABC002XY" gives ["ABC", "XY"]; an empty block gives an empty
     * array. A length that is not numeric or that overruns the block throws.
     */
    private static String[] extraiParametros(final String cmdData)
    {
        final List<String> parsedParams = new ArrayList<>();
        final int cmdLen = cmdData.length();
        int paramStrLen, pos = 0;

        while (pos < cmdLen) {
            paramStrLen = Integer.parseInt(cmdData.substring(pos, pos + 3));
            parsedParams.add(cmdData.substring(pos + 3, pos + 3 + paramStrLen));
            pos += 3 + paramStrLen;
        }
        return parsedParams.toArray(new String[0]);
    }

    /**
     * The notify logger forwards each library message to forceNotify, which feeds notifyQueue.
     */
    public PinPadDriverApos(final Activity act, final PPDisplayLogger pinPadLogger, final boolean machineBdkLoaded)
    {
        // Utiliza Apos para comandos do PinPad
        this.ppCompLib = new PPCompLib(act, new PPNotifyLogger() {
            @Override
            void logNotifyMessage(final String msg)
            { forceNotify(msg); }
        }, pinPadLogger, machineBdkLoaded);
        this.ppCompResult = new PPBuffer();
        this.notifyQueue = new LinkedList<>();
    }

    /**
     * No connection is opened here, so start always succeeds and terminate does nothing.
     */
    @Override
    public boolean start() { return true; }

    @Override
    public void terminate()
    { }


    /**
     * Drops any unread response, so the next read polls the library instead of returning old
     * bytes.
     */
    @Override
    public void flush() { this.ppCompResult.clear(); }

    @Override
    public int write(final byte[] data, final int timeout)
    {
        // Como um abort nao eh enviado como um comando, verifica se esta aqui primeiro
        if (data.length == 1)
        {
            // CAN arrives as a bare byte rather than a framed command; the stored EOT lets the
            // next read answer at once, and a failed library abort makes write return -1.
            if (data[0] == PinPadCtrl.CAN)    // executa um abort
            {
                final int res = this.ppCompLib.PP_Abort();
                if (res != 0)
                {
                    Log.e(LOGTAG, "PP_Abort error: " + res);
                    this.ppCompCmd = null;
                }
                // Prepara para que o read nao espere resposta (EOT)
                this.ppCompResult.setResult(PinPadCtrl.EOT);
                return (res != 0) ? -1 : data.length;
            }
            else if (data[0] == PinPadCtrl.NAK)
            {
                // A NAK from the host rewinds the stored frame so the next read sends it again.
                this.ppCompResult.reset();
                return data.length;
            }
            // Any other single byte is accepted and ignored.
            return data.length;
        }

        // byte inicial, CCC (comando), parametros (NNN + dados) e 3 bytes finais
        if (data.length < 7)
            throw new Error("Invalid PPComp input (" + data.length + ").");

        // Bytes 1 to 3 hold the command letters, right after the single start byte.
        this.ppCompCmd = new String(data, 1, 3, StandardCharsets.ISO_8859_1);
        CliSiTefI.log(LOGTAG, "cmd [" + this.ppCompCmd + "]");

        // Parameters lie between the command letters and the three trailing bytes, so a 7-byte
        // frame has none.
        final String cmdData = new String(data, 4, data.length-7, StandardCharsets.ISO_8859_1);
        final String[] cmdParams = extraiParametros(cmdData);

        // Como um novo comando vai comecar, limpa a fila de notificacoes
        synchronized (this.notifyQueue)
        { this.notifyQueue.clear(); }

        int cmdResult;
        StringBuffer cmdOutput = new StringBuffer();

        if (this.ppCompCmd.equals("OPN"))
            cmdResult = this.ppCompLib.PP_Open();
        else if (this.ppCompCmd.equals("CLO"))
            cmdResult = this.ppCompLib.PP_Close(cmdParams[0]);
        else if (this.ppCompCmd.equals("DSP"))
            cmdResult = this.ppCompLib.PP_Display(cmdParams[0]);
        else if (this.ppCompCmd.equals("DEX"))
            cmdResult = this.ppCompLib.PP_DisplayEx(cmdParams[0]);
        else if (this.ppCompCmd.equals("GKY"))
        {
            cmdResult = this.ppCompLib.PP_StartGetKey();
            // Commands that only start an operation pass a null output, so a zero result leaves
            // just the ACK and read later polls for the real answer.
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("GPN"))
        {
            cmdResult = this.ppCompLib.PP_StartGetPIN(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("RMC"))
        {
            cmdResult = this.ppCompLib.PP_StartRemoveCard(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("GEN"))
        {
            cmdResult = this.ppCompLib.PP_StartGenericCmd(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("CKE"))
        {
            cmdResult = this.ppCompLib.PP_StartCheckEvent(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("GCR"))
        {
            if (cmdParams.length == 0)
                cmdResult = this.ppCompLib.PP_ResumeGetCard();
            else
                cmdResult = this.ppCompLib.PP_StartGetCard(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("GOC"))
        {
            cmdResult = this.ppCompLib.PP_StartGoOnChip(cmdParams[0], cmdParams[1], cmdParams[2]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("FNC"))
            cmdResult = this.ppCompLib.PP_FinishChip(cmdParams[0], cmdParams[1], cmdOutput);
        else if (this.ppCompCmd.equals("CHP"))
        {
            cmdResult = this.ppCompLib.PP_StartChipDirect(cmdParams[0]);
            cmdOutput = null;
        }
        else if (this.ppCompCmd.equals("CNG"))
            cmdResult = this.ppCompLib.PP_ChangeParameter(cmdParams[0]);
        else if (this.ppCompCmd.equals("GIN"))
            cmdResult = this.ppCompLib.PP_GetInfo(cmdParams[0], cmdOutput);
        else if (this.ppCompCmd.equals("ENB"))
            cmdResult = this.ppCompLib.PP_EncryptBuffer(cmdParams[0], cmdOutput);
        else if (this.ppCompCmd.equals("TLI"))
            cmdResult = this.ppCompLib.PP_TableLoadInit(cmdParams[0]);
        else if (this.ppCompCmd.equals("TLR"))
            cmdResult = this.ppCompLib.PP_TableLoadRec(cmdParams[0]);
        else if (this.ppCompCmd.equals("TLE"))
            cmdResult = this.ppCompLib.PP_TableLoadEnd();
        else if (this.ppCompCmd.equals("GDU"))
            cmdResult = this.ppCompLib.PP_GetDUKPT(cmdParams[0], cmdOutput);
        else if (this.ppCompCmd.equals("GTS"))
            cmdResult = this.ppCompLib.PP_GetTimeStamp(cmdParams[0], cmdOutput);
        else if (this.ppCompCmd.equals("DWK"))
            cmdResult = this.ppCompLib.PP_DefineWKPAN(cmdParams[0], cmdOutput);
        else
            throw new Error("PPDriverPPCompLib: Unknown PP command: " + this.ppCompCmd);

        // The frame is prefixed with ACK; synchronous commands pass their output even when empty,
        // so they always get a full frame.
        this.ppCompResult.setResult(this.ppCompCmd, cmdResult, cmdOutput == null ? null : cmdOutput.toString(), true);
        return data.length;
    }

    @Override
    public int read(final byte[] output, final int qty, final int timeout)
    {
        if (this.ppCompResult.length() == 0)    // Tenta pegar o resultado novamente
        {
            final StringBuffer cmdOutput = new StringBuffer();
            int cmdResult;
            final StringBuffer ppOutput = new StringBuffer();

            // timeout is taken as milliseconds; when it is zero or negative the loop does not run
            // and read returns 0 bytes.
            final long timeLimit = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < timeLimit)
            {
                boolean pingPP = true;

                // Ve se existe alguma mensagem nao enviada pro PP ainda
                synchronized (this.notifyQueue) {
                    if (!this.notifyQueue.isEmpty()) {
                        // A queued notification takes priority over polling the library in this
                        // pass.
                        pingPP = false;
                        ppOutput.setLength(0);
                        ppOutput.append(this.notifyQueue.remove());
                    }
                }

                if (pingPP)
                {
                    // Only commands started asynchronously in write have a poll call here; any
                    // other command throws.
                    if (this.ppCompCmd.equals("GCR"))
                        cmdResult = this.ppCompLib.PP_GetCard(cmdOutput, ppOutput);
                    else if (this.ppCompCmd.equals("GPN"))
                        cmdResult = this.ppCompLib.PP_GetPIN(cmdOutput, ppOutput);
                    else if (this.ppCompCmd.equals("RMC"))
                    {
                        cmdResult = this.ppCompLib.PP_RemoveCard(ppOutput);
                        // cmdOutput is not passed to this call, so it is emptied to keep the final
                        // frame free of text.
                        cmdOutput.setLength(0);
                    }
                    else if (this.ppCompCmd.equals("GOC"))
                        cmdResult = this.ppCompLib.PP_GoOnChip(cmdOutput, ppOutput);
                    else if (this.ppCompCmd.equals("GKY"))
                    {
                        cmdResult = this.ppCompLib.PP_GetKey();
                        cmdOutput.setLength(0);
                    }
                    else if (this.ppCompCmd.equals("CKE"))
                        cmdResult = this.ppCompLib.PP_CheckEvent(cmdOutput);
                    else if (this.ppCompCmd.equals("CHP"))
                        cmdResult = this.ppCompLib.PP_ChipDirect(cmdOutput);
                    else if (this.ppCompCmd.equals("GEN"))
                        cmdResult = this.ppCompLib.PP_GenericCmd(cmdOutput, ppOutput);
                    else
                        throw new Error("Unknown PP command: " + this.ppCompCmd);
                }
                else
                    cmdResult = 2;    // notificacao pendente

                // 1: aguardando; 2: notificacao; outro valor: resultado final
                if (cmdResult == 1)
                    this.ppCompResult.setResult(this.ppCompCmd, cmdResult, null, false);
                else if (cmdResult == 2)
                {
                    this.ppCompResult.setResult(this.ppCompCmd, cmdResult, ppOutput.toString(), false);
                    // Cleared after use so the next pass starts from an empty buffer.
                    ppOutput.setLength(0);
                }
                else
                    this.ppCompResult.setResult(this.ppCompCmd, cmdResult, cmdOutput.toString(), false);

                // A code 1 frame carries no text and is rebuilt each pass, with a 50 ms pause
                // between polls; if time runs out, this still-waiting frame is what the host
                // reads.
                if (cmdResult != 1)
                    break;
                else
                    try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            }
        }
        
        // pega o resultado acumulado
        return this.ppCompResult.read(output, qty);
    }

    /**
     * Makes a library message fit a notification: CR, LF and tab become spaces, the ends are
     * trimmed, non-ASCII chars become '_', and the result is cut to 32 chars. Example:
     * "Insira\r\no cartão" becomes "Insira  o cart_o".
     */
    private void forceNotify(String msg)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\t', ' ');
        msg = msg.trim();
        msg = msg.replaceAll("[^\\p{ASCII}]", "_");
        if (msg.length() > 32)
            msg = msg.substring(0, 32);
        synchronized (this.notifyQueue) {
            // Queued under the lock because read drains the same queue.
            this.notifyQueue.add(msg);
        }
    }
}
