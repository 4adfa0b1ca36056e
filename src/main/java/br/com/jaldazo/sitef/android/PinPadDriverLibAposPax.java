/*
 * Sits between a framed byte protocol (write, read, readCtrl, readSyn, readData) and a subclass's
 * raw send and receive methods. Received bytes go into respBuffer, a queue shared under this
 * object's monitor. One background thread at a time fills it, and callers wait on the monitor
 * until that thread or a locally queued frame calls notifyAll. GKY is never sent to the device.
 * CKE with a keyboard-only mask is sent but answered locally: an ACK is queued at once, readSyn
 * polls the on-screen keypad, and a result frame is queued when a key arrives. The constructor
 * copies keymap.dat from the assets into the files folder when it is missing.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

abstract class PinPadDriverLibAposPax implements IPinPadDriver {

    private final static String LOGTAG = "PPDriverPax";

    /**
     * Always true for this driver.
     */
    public static boolean isImplemented() {
        return true;
    }
    @Override
    @Nullable
    public String getCurrentBcVersion() {
        // No version is tracked, so the getter returns null and the setter below ignores its
        // argument.
        return null;
    }
    @Override
    public void setCurrentBcVersion(String currentBcVersion) {
    }

    //
    // Instance variables
    //
    private final ArrayDeque<Byte> respBuffer = new ArrayDeque<>(2048);
    /**
     * Set by the reader thread when its last receive was exactly one ACK byte; queueNotify queues
     * NTM frames only while this is true.
     */
    private boolean isInsideNotifyWindow = false;
    /**
     * Holds the receive that is running, or null when none is pending; the thread clears it itself
     * under the monitor.
     */
    private Thread readThread = null;


    //
    // Constructor
    //
    public PinPadDriverLibAposPax(Activity currentActivity, PPMessageHandler mPPMessageHandler, boolean showKeysPinpad)
    {
        // Any failure while listing or copying is logged, and construction still completes.
        try
        {
            // Check if keymap.dat are already in the "<APP>/files" folder.
            // If not, try to get them in the "assets" folder.
            List<String> fileList = Arrays.asList(currentActivity.fileList());
            if (!fileList.contains("keymap.dat"))
            {
                List<String> assetList = Arrays.asList(currentActivity.getAssets().list(""));
                if (assetList.contains("keymap.dat"))
                {
                    CliSiTefI.GeraTrace("APOS", "Aviso PinPadDriverApos", "keymap.dat nao encontrado no ./files, CliSiTef copiara do assets");
                    // Copying it here lets later code find keymap.dat in the app's files folder.
                    copiaAsset(currentActivity, "keymap.dat");
                }
                else
                {
                    CliSiTefI.GeraTrace("APOS", "Aviso PinPadDriverApos", "keymap.dat nao encontrado no filesDir e nem no assets (provavelmente ocorrera de erro de chaves)");
                }
            }
            else
            {
                CliSiTefI.GeraTrace("APOS", "Aviso PinPadDriverApos", "keymap.dat ja se encontra no ./files (CliSiTef nao vai gerar)");
            }
        }
        catch (Exception e)
        {
            CliSiTefI.logStackTrace(e);
        }
    }

    //
    // Private methods
    //

    private void copiaAsset(Context context, String filename)
    {
        try
        {
            InputStream is = context.getAssets().open(filename);

            FileOutputStream fos = context.openFileOutput(filename, 0);

            byte[] buffer = new byte[1024];
            int r;
            // The loop stops on -1 at end of stream, and also on a zero-length read.
            while ((r = is.read(buffer)) > 0)
            {
                fos.write(buffer, 0, r);
            }
            fos.close();
            is.close();
        }
        catch (Exception e)
        {
            CliSiTefI.logE("PPDriverPax", "Failed to copy asset [" + filename + "]: " + e.getMessage());
            CliSiTefI.logStackTrace(e);
        }
    }

    private void sendAbort()
    {
        // Only the first byte of this array is filled; the reply to CAN is read with a 1000 ms
        // limit and then dropped.
        byte data[] = new byte[20];

        // Send the CANCEL character
        write(new byte[]{PinPadCtrl.CAN});
        read(data, 1, 1000);
    }

    @Override
    public synchronized boolean start()
    {
        // Cancels whatever the device may still be processing; it always reports success.
        sendAbort();

        return true;
    }

    @Override
    public void terminate()
    {
        sendAbort();
    }

    @Override
    public synchronized void flush()
    {
        // Clears only the local queue; a receive already running in readThread can still add bytes
        // afterwards.
        respBuffer.clear();
    }

    private void reiniciaFlagsTeclado(){
        // Clearing both flags stops readSyn from polling the on-screen keypad.
        checkEventSomenteTecladoIniciado = false;
        getKeyIniciado = false;
    }

    /**
     * Builds a device-style frame: optional ACK, SYN, command, three-digit code, three-digit data
     * length, data, ETB, then the CRC16 of the command-through-data bytes, high byte first. For
     * example, GKY with code 5 and no data gives ACK SYN "GKY005000" ETB plus two CRC bytes. Codes
     * and lengths above 999 would print more than three digits. notifyAll requires the caller to
     * hold the monitor.
     */
    private void queueResult(String command, int sitefResultCode, String data, boolean addAckFrame)
    {
        if (addAckFrame) {
            respBuffer.add(PinPadCtrl.ACK);
        }
        respBuffer.add(PinPadCtrl.SYN);
        byte[] dataBytes = String.format(Locale.ENGLISH, "%s%03d%03d%s", command, sitefResultCode, data.length(), data).getBytes(StandardCharsets.ISO_8859_1);
        for (byte b : dataBytes) {
            respBuffer.add(b);
        }
        respBuffer.add(PinPadCtrl.ETB);
        short crc16 = PinPadCtrl.crc16(dataBytes, 0, dataBytes.length, true);
        respBuffer.add((byte)(crc16 >> 8));
        respBuffer.add((byte)(crc16 & 0xFF));
        this.notifyAll(); // acorda quem aguarda dados no respBuffer
    }
    // Dados respostas simuladas da PPLib
    private void queueResult(String command, int sitefResultCode)
    {
        queueResult(command, sitefResultCode, "", true);
    }

    /**
     * Simulated replies carry no ACK, because the command's ACK was already queued.
     */
    private synchronized void queueSimulatedResponse(String command, int sitefResultCode, String data)
    {
        queueResult(command, sitefResultCode, data, false);
    }

    private synchronized void queueSimulatedResponse(String command, int sitefResultCode)
    {
        queueResult(command, sitefResultCode, "", false);
    }


    synchronized void queueNotify(String message)
    {
        if (isInsideNotifyWindow)
        {
            // For example, "Insira\ro cartão" becomes "Insira o cart_o", and the result is then
            // cut to at most 32 characters.
            message = message.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim().replaceAll("[^\\p{ASCII}]", "_"); // filtra caracteres especiais.
            if (message.length() > 32) {
                message = message.substring(0, 32);
            }
            queueSimulatedResponse("NTM", 0, message);
        }
    }

    /**
     * write treats a negative return as failure; diretoRecebeResposta must return how many bytes
     * it placed in data, and only positive counts are used.
     */
    public abstract int diretoEnviaComando(byte[] data, int len);
    public abstract int diretoRecebeResposta(byte[] data, long timeoutMS);
    public abstract void ppFragmentHidePinpad();
    public abstract void ppFragmentShowPinpadFuncOnly();
    /**
     * A return of 1 means no valid key has been pressed yet; any other value is taken as the key.
     */
    public abstract int ppFragmentGetKey();

    //
    // InputOutput
    //
    @Override
    public synchronized int write(byte[] buff) {
        int bytesWritten;

        // Os comandos com o código abaixo sempre possuem uma resposta da CliSiTef e, por isso, são simulados no fonte
        if (buff.length >= 7)
        {
            // Byte 0 is taken as a leading control byte and bytes 1-3 as the command name.
            String commandName = new String(buff, 1, 3);
            switch (commandName) {
                case "OPN":
                case "CLO":
                    // Opening or closing resets the keypad emulation, and the command is still
                    // sent to the device.
                    reiniciaFlagsTeclado();
                    break;
                case "GKY":
                    startGKY();
                    // GKY never reaches the device; reporting the full length makes the caller
                    // treat it as written.
                    return buff.length;
                case "CKE":
                    // Skips the 4 leading bytes and the last 3 (end marker and two CRC bytes); a
                    // 20-byte frame yields 13 characters starting at index 4.
                    String cmdData = new String(buff, 4, buff.length - 7, StandardCharsets.ISO_8859_1);
                    // The first parameter is the mask of enabled keys.
                    String[] params = extraiParametros(cmdData);
                    startKeyCKE(params[0]);
                    break;
            }
        }

        // Success returns the whole frame length whatever count the subclass reports, and failure
        // returns 0.
        bytesWritten = diretoEnviaComando(buff, buff.length);
        if (bytesWritten >= 0) {
            return buff.length;
        } else {
            return 0;
        }
    }

    private byte[] consumeRespBuffer()
    {
        Byte[] raw = respBuffer.toArray(new Byte[0]);

        int rspLen;
        // Skipping the 2 bytes after each ETB keeps a CRC byte equal to 0x17 from counting as
        // another frame end. The count ends at the buffer size, so every queued byte is returned
        // together; CRC bytes not yet received come with the next read.
        for (rspLen = 0; rspLen < raw.length; rspLen++) {
            // apos o ETB (0x17) vem o CRC de 2 bytes, que nao deve ser interpretado
            if (raw[rspLen] == PinPadCtrl.ETB) {
                rspLen += 2;
            }
        }
        rspLen = Math.min(rspLen, raw.length);

        // The caller holds the monitor, so the reader thread cannot add bytes between the snapshot
        // and these removals.
        byte[] rsp = new byte[rspLen];
        for (int i = 0; i < rsp.length; i++) {
            rsp[i] = respBuffer.removeFirst();
        }
        return rsp;
    }

    private synchronized void populateRespBufferWithBcResponse(final int timeoutMS)
    {
        // If an earlier receive is still running after its wait timed out, no second thread
        // starts; this call simply waits on that one.
        if (readThread == null)
        {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[4*1024];
                    // The blocking receive runs outside the lock, so other synchronized calls can
                    // proceed while it waits.
                    int rxchar = diretoRecebeResposta(buffer, timeoutMS);
                    synchronized (PinPadDriverLibAposPax.this) {
                        if (rxchar > 0)
                        {
                            for (int i = 0; i < rxchar; i++) {
                                respBuffer.add(buffer[i]);
                            }
                            // detecta se estamos dentro de uma janela de notify (NTM)
                            isInsideNotifyWindow = (rxchar == 1 && buffer[0] == PinPadCtrl.ACK);
                        }
                        // Clearing the field before notifyAll lets the next fill request start a
                        // new receive.
                        readThread = null;
                        PinPadDriverLibAposPax.this.notifyAll();
                    }
                }
            });
            readThread.start();
        }
        try {
            // wait releases the monitor so the thread can store its bytes. It returns on any
            // notifyAll, or after timeoutMS; a timeoutMS of 0 waits until notified. Interruption
            // is ignored.
            this.wait(timeoutMS);
        } catch (InterruptedException e) {
        }
    }

    //
    // Esta implementacao ("APOS") nao tem buffer NATIVO, por isso simulamos com o "respBuffer".
    // Eh importante manter esta operacao "synchronized" aqui no "read".
    //
    public synchronized int read(byte[] data, int numberOfBytes, int timeoutMS)
    {
        //
        // Ja tem dados suficientes no respBuffer?
        //
        if (numberOfBytes > respBuffer.size())
        {
            // Only one fill attempt is made, so fewer than numberOfBytes may come back, including
            // zero.
            populateRespBufferWithBcResponse(timeoutMS);
        }

        int i;
        for (i = 0; i < numberOfBytes && !respBuffer.isEmpty(); i++)
        {
            data[i] = respBuffer.removeFirst();
        }
        return i;
    }

    //
    // IPinPadDriver
    //

    @Override
    public synchronized PinPadDriverReadResult<Byte> readCtrl(int timeoutMS) {
        // Reads one byte at a time in 100 ms steps until a byte arrives or timeoutMS passes. Any
        // byte other than EOT, ACK or NAK is consumed, the loop ends, and the result stays
        // incomplete.
        Log.d(LOGTAG, "**** readCtrl (ACK/NAK/EOT)");
        PinPadDriverReadResult<Byte> rsp = new PinPadDriverReadResult();
        Byte rspByte;
        rsp.error = false;
        rsp.complete = false;
        rsp.data = null;

        long timestampFim = System.currentTimeMillis() + timeoutMS;
        do
        {
            // Sub-timeout curto para possibilitar o tratamento do read null sem unlocks intermediarios.
            byte[] data = new byte[1];
            if (read(data, 1, 100) > 0)
            {
                rspByte = data[0];
                // nao se preocupar se recebemos ACK no lugar do ENQ e vice-versa,
                // o protocolo no nivel de sessao eh robusto o suficiente para se recuperar de um evento deste.
                if (rspByte == PinPadCtrl.EOT || rspByte == PinPadCtrl.ACK || rspByte == PinPadCtrl.NAK)
                {
                    rsp.complete = true;
                    rsp.data = rspByte;
                }
                break;
            }
        } while (System.currentTimeMillis()  < timestampFim);

        return rsp;
    }

    @Override
    public synchronized PinPadDriverReadResult<Byte> readSyn(int timeoutMS) {
        PinPadDriverReadResult<Byte> rsp = new PinPadDriverReadResult();
        Byte rspByte;
        rsp.error = false;
        rsp.complete = false;
        rsp.data = null;

        // -1 selects a 10-second limit.
        if (timeoutMS == -1)
        {
            timeoutMS = 10000;
        }

        long timestampFim = System.currentTimeMillis() + timeoutMS;
        do
        {
            // Polling the keypad first lets a simulated GKY or CKE frame be queued and then read
            // in the same pass.
            checkGkyAndKeyCke();

            // Sub-timeout curto para possibilitar o tratamento do read null sem unlocks intermediarios.
            // isso evita que o monitor (lock) seja "desbloqueado" entre a leitura e o "addFirst".
            byte[] data = new byte[1];
            synchronized (this) {
                if (read(data, 1, 100) > 0) {
                    rspByte = data[0];
                    if (rspByte == PinPadCtrl.SYN) {
                        rsp.complete = true;
                        rsp.data = rspByte;
                        // Putting SYN back lets readData return the frame from its first byte. A
                        // non-SYN byte is consumed and lost.
                        respBuffer.addFirst(PinPadCtrl.SYN);
                    }
                    break;
                }
            }
        } while (System.currentTimeMillis()  < timestampFim);

        return rsp;
    }

    @Override
    public synchronized PinPadDriverReadResult<byte[]> readData(int timeoutMS)
    {
        Log.d(LOGTAG, "**** readData timeout:" + timeoutMS);
        PinPadDriverReadResult<byte[]> bufferResult = new PinPadDriverReadResult();
        bufferResult.error = false;
        bufferResult.complete = true;
        // Always reports complete and hands over everything queued, which may be empty.
        bufferResult.data = consumeRespBuffer();

        // Se estivemos processando um evento, precisamos reiniciar o teclado e esconder o fragmento quando a conversa terminar
        if (bufferResult.data.length >= 7) {
            String cmd = new String(bufferResult.data, 1, 3);
            String resultCode = new String(bufferResult.data, 4, 3);
            if ((cmd.equals("GOC") || cmd.equals("GPN") || cmd.equals("GKY") || cmd.equals("CKE"))
                    && !resultCode.equals("001"))
            {
                reiniciaFlagsTeclado();
                ppFragmentHidePinpad();
            }
        }

        return bufferResult;
    }

    //
    // Emulacao de eventos (GKY, CKE)
    //

    private void checkGkyAndKeyCke()
    {
        // GKY is checked first when both flags are set.
        if (getKeyIniciado) {
            checkGKY();
        } else if (checkEventSomenteTecladoIniciado) {
            checkKeyCKE();
        }
    }

    private boolean getKeyIniciado;
    private void startGKY()
    {
        // The ACK is queued locally, because the command never reaches the device.
        respBuffer.add(PinPadCtrl.ACK);
        ppFragmentShowPinpadFuncOnly();
        getKeyIniciado = true;
    }

    private void checkGKY()
    {
        int tecla = ppFragmentGetKey();
        if (tecla != 1) // 1: ainda sem tecla valida
        {
            // The key value becomes the result code of the GKY frame.
            queueSimulatedResponse("GKY", tecla);
            ppFragmentHidePinpad();
            getKeyIniciado = false;
        }
    }

    private boolean checkEventSomenteTecladoIniciado;
    private void startKeyCKE(String teclasHabilitadas)
    {
        // apenas para "Somente Teclado", o driver suporta
        if (teclasHabilitadas.matches("^10+$")) {

            respBuffer.add(PinPadCtrl.ACK);
            ppFragmentShowPinpadFuncOnly();
            checkEventSomenteTecladoIniciado = true;
        }
        else
        {
            // Other masks get no emulation, and the device's own reply is read instead.
            checkEventSomenteTecladoIniciado = false;
        }
    }

    private void checkKeyCKE()
    {
        int tecla = ppFragmentGetKey();
        if (tecla != 1) // 1: ainda sem tecla valida
        {
            checkEventSomenteTecladoIniciado = false;

            // Cancels the device's pending CKE and drops anything it sent, so only the simulated
            // frame remains. sendAbort itself waits up to 1000 ms.
            sendAbort();
            flush();

            // Data is "0" plus a two-digit key: key 5 gives "005", in a frame carrying
            // "CKE000003005".
            queueSimulatedResponse("CKE", 0, String.format(Locale.ENGLISH,"0%02d", tecla));
            ppFragmentHidePinpad();
        }
    }

    /**
     * Parses repeated pairs of a three-digit length and a value: "004abcd002xy" gives
     * ["abcd","xy"], and an empty string gives an empty array. A non-numeric length throws
     * NumberFormatException, and a value shorter than its length throws
     * StringIndexOutOfBoundsException.
     */
    private static String[] extraiParametros(String s)
    {
        List<String> rv = new ArrayList<>();
        for (int pos = 0; pos < s.length(); ) {
            int len = Integer.parseInt(s.substring(pos, pos + 3));
            rv.add(s.substring(pos+3, pos+3+len));
            pos += 3 + len;
        }
        return rv.toArray(new String[0]);
    }


}
