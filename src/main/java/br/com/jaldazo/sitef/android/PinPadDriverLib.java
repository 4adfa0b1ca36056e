/*
 * Emulates a byte-level pin pad link on top of a command library. write() takes a framed command
 * from the host, unescapes it and hands it to startCmd(), then builds the reply in ppCompResult as
 * ACK, NAK, EOT or an STX…ETX packet with CRC. The host drains that buffer through readCtrl() for
 * control bytes, readSyn() for the STX, and readData() for the rest of the packet. While nothing
 * is pending, readSyn() polls checkBlockingCmd() or hands out queued notifications. Subclasses
 * supply abortCmd(), startCmd() and checkBlockingCmd(). Only one command is tracked, in ppCompCmd,
 * and its write() must come before the reads for it.
 */
package br.com.jaldazo.sitef.android;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

abstract class PinPadDriverLib implements IPinPadDriver {

    static final String LOGTAG = "PPDriverLib";

    // Expects only one command to be active at a time.
    private String ppCompCmd;
    /**
     * Holds notification texts queued by forceNotify(), which readSyn() hands out one per check
     * ahead of the running command. Every access locks the queue itself, and write() empties it
     * when a new command starts.
     */
    private Queue<String> notifyQueue = new LinkedList<String>();

    /**
     * Holds the reply bytes waiting for the host, plus a read cursor. Each write() replaces the
     * contents, and the read methods consume them in order.
     */
    private final PPBuffer ppCompResult = new PPBuffer();


    public PinPadDriverLib() {}

    /**
     * Implementation-specific abort command
     *
     * @return PP_Abort return code
     */
    abstract int abortCmd();

    /**
     * Implementation-specific method to start a new command.
     * Do not block. Maybe return status PP_PROCESSING.
     */
    abstract CmdResult startCmd(String cmdHeader, byte[] cmdData);

    /**
     * Implementation-specific method to execute a previously started blocking command.
     * Block for a small amount of time.
     */
    abstract CmdResult checkBlockingCmd(String cmdHeader, StringBuffer outData);


    // Let the client know we're ready.
    @Override
    public boolean start() {
        return true;
    }


    // Not used by implementation.
    @Override
    public void terminate() {
        //  Empty.
    }


    @Override
    public void flush() {
        // Drops any unread reply, so the next readSyn() finds nothing pending and goes straight to
        // polling.
        ppCompResult.clear();
    }


    @Override
    public int write(byte data[]) {
        int len = data.length;      // Return value.

        // A single byte is a control byte: CAN aborts, NAK asks for the last reply again, and any
        // other byte has no effect and returns 1.
        if (data.length == 1) {
            if (data[0] == PinPadCtrl.CAN) {
                int res = abortCmd();
                // A failed abort forgets the command and returns -1, but the EOT pseudo-response
                // is queued in both cases.
                if (res != 0) {
                    Log.e(LOGTAG, "PP_Abort error: " + res);
                    ppCompCmd = null;
                    len = -1;
                }

                // Pseudo-response:
                ppCompResult.setByteResult(PinPadCtrl.EOT);
            } else if (data[0] == PinPadCtrl.NAK) {
                // Rewinds to the start of the current reply, skipping a leading ACK, so the packet
                // can be read again.
                ppCompResult.reset();
            }

            return len;

        } else if (data.length < 7) {
            // Anything shorter than 7 bytes cannot hold the start byte, the three-letter command,
            // ETB and the two CRC bytes, so it is rejected with an Error rather than a return
            // code.
            throw new Error("Invalid PPComp input (" + data.length + ").");
        }

        // Byte 0 is skipped and bytes 1 to 3 give the command name. For example, a frame whose
        // bytes 1 to 3 read "OPN" sets ppCompCmd to "OPN".
        ppCompCmd = new String(data, 1, 3, StandardCharsets.ISO_8859_1);
        CliSiTefI.log(LOGTAG, "cmd [" + ppCompCmd + "]");

        // Discard pending notifications:
        synchronized (notifyQueue) {
            notifyQueue.clear();
        }

        // startCmd() receives the whole unescaped frame, header and trailer included, not just the
        // parameters.
        CmdResult cmdRes = startCmd(ppCompCmd, unescape(data));
        // sendAck is true here, so the reply starts with ACK. When there is no output and the
        // status is ST_OK, or the command is still processing, the reply is ACK alone; readSyn()
        // then polls checkBlockingCmd() for the final reply.
        if (cmdRes.getPpStatus() == StCode.PP_PROCESSING) {
            ppCompResult.setByteResult(PinPadCtrl.ACK);
        } else {
            ppCompResult.setResult(ppCompCmd, cmdRes.getPpStatus(), cmdRes.getPpOutput(), true);
        }

        // Returns the full frame length even when the command reported an error status, because
        // that status travels in the reply packet.
        return len;
    }


    /**
     * The host sends the frame's body DC3-escaped (DC3, SYN and ETB as DC3 and the byte + 0x20), as
     * the replies go; the parameters are read from the bytes before escaping. ETB and CRC stay.
     */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            // Only a DC3 that starts before the last four bytes is treated as an escape. The byte
            // after it loses 0x20 (0x33 becomes 0x13), and the pre-increment skips that consumed
            // byte. Bytes in the final four positions are copied unchanged.
            out.write(i < frame.length - 4 && frame[i] == PinPadCtrl.DC3 ? frame[++i] - 0x20 : frame[i]);
        }
        return out.toByteArray();
    }

    @Override
    public PinPadDriverReadResult<Byte> readCtrl(int timeoutMs) {
        PinPadDriverReadResult<Byte> res = new PinPadDriverReadResult<Byte>();
        boolean complete, error;

        error = true;
        complete = false;
        res.data = null;

        // Consumes one byte whatever it is. Only EOT, ACK or NAK count as a complete control read;
        // any other byte, or an empty buffer, gives an error with no data.
        Byte c = ppCompResult.readFirst();       // Fake synchronous read.
        if ((c != null) && (c == PinPadCtrl.EOT || c == PinPadCtrl.ACK || c == PinPadCtrl.NAK)) {
            error = false;
            complete = true;
            res.data = c;
        }

        // Assemble the result.
        res.error = error;
        res.complete = complete;
        return res;
    }


    @Override
    public PinPadDriverReadResult<Byte> readSyn(int timeoutMs) {
        PinPadDriverReadResult<Byte> res = new PinPadDriverReadResult<Byte>();
        boolean complete, error;

        error = true;
        complete = false;
        res.data = null;

        // Polls only when the previous reply has been fully consumed, for example after readCtrl()
        // took the lone ACK of a still-running command. If bytes remain, only the next one is
        // checked.
        if (ppCompResult.length() == 0) {
            // Marks the start of the polling window that timeoutMs is measured against.
            long totalTime = System.currentTimeMillis();
            do {
                CmdResult cmdRes;
                StringBuffer pOutput = new StringBuffer();
                boolean isNotify = false;

                synchronized (notifyQueue) {
                    // A queued notification is reported before the command is checked again, one
                    // per pass.
                    if (!notifyQueue.isEmpty()) {
                        pOutput.setLength(0);
                        pOutput.append(notifyQueue.remove());
                        isNotify = true;
                    }
                }

                if (!isNotify) {
                    cmdRes = checkBlockingCmd(ppCompCmd, pOutput);
                } else {
                    cmdRes = new CmdResult(StCode.PP_NOTIFY, pOutput, true);
                }

                // Any completed check counts as success, even while the command is still
                // processing. A timed-out poll therefore returns no error, not complete and no
                // data.
                error = false;  // (Success.)
                if (cmdRes.getPpStatus() != StCode.PP_PROCESSING) {
                    if (cmdRes.getPpStatus() == StCode.PP_NOTIFY) {
                        // Notifications are reported as command "NTM" with ST_OK and no leading
                        // ACK; their text is in pOutput.
                        ppCompResult.setResult("NTM", StCode.ST_OK, new CmdResult(StCode.ST_OK, pOutput, true).getPpOutput(), false);
                    } else {
                        // write() already sent this command's ACK, so the packet starts at STX.
                        ppCompResult.setResult(ppCompCmd, cmdRes.getPpStatus(), cmdRes.getPpOutput(), false);
                    }
                    
                    complete = true;
                    break;
                }

                // Timeout == -1: check only once.
            } while (((timeoutMs != -1) && (System.currentTimeMillis() - totalTime < timeoutMs)));
        }

        // Only an STX makes the read complete. That byte is consumed, so readData() must step back
        // over it.
        Byte c = ppCompResult.readFirst();       // Fake synchronous read.
        if ((c != null) && (c == PinPadCtrl.IPC_STX)) {
            error = false;
            complete = true;
            res.data = c;
        }

        // Assemble the result.
        res.error = error;
        res.complete = complete;
        return res;
    }


    @Override
    public PinPadDriverReadResult<byte[]> readData(int timeoutMs) {
        PinPadDriverReadResult<byte[]> res = new PinPadDriverReadResult<byte[]>();
        boolean complete, error;

        error = false;
        complete = false;
        res.data = null;

        byte[] data = null;

        if (ppCompResult.length() == 0) {
            // readData() relies on a readSyn() that left the rest of a packet; with nothing unread
            // it throws instead of returning an error.
            throw new Error("Invalid PIN pad response length");
        }

        // Steps back one byte so the data starts with the STX that readSyn() consumed, then
        // returns everything through ETX and the two CRC bytes. The rewind fails only when the
        // cursor is at 0.
        if (ppCompResult.rewind(1)) {
            data = ppCompResult.read();
            complete = true;
            res.data = data;
        } else {
            error = true;
        }

        // Assemble the result.
        res.error = error;
        res.complete = complete;
        return res;
    }

    private void forceNotify(String notify) {
        // The cleaned text is a single line of at most 32 ASCII characters; for example " Héllo\n"
        // becomes "H_llo".
        notify = notify.replace('\r', ' ');
        notify = notify.replace('\n', ' ');
        notify = notify.replace('\t', ' ');
        notify = notify.trim();
        notify = notify.replaceAll("[^\\p{ASCII}]", "_");

        // 32 character or less
        if (notify.length() > 32) {
            notify = notify.substring(0, 32);
        }

        synchronized (notifyQueue) {
            // readSyn() takes it on its next poll, before asking the command for progress.
            notifyQueue.add(notify);
        }
    }

    // Output from last completed command.
    static class CmdResult {
        /**
         * Holds the data area exactly as it follows the command and status in the packet; null
         * means the command produced no data area.
         */
        private byte[] ppOutput;
        private StCode ppStatus;

        private void init(StCode status, @Nullable byte[] output) {
            ppOutput = output;
            ppStatus = status;
        }

        public CmdResult(StCode status, @Nullable byte[] output) {
            init(status, output);
        }
            /**
             * Builds the data area from text, optionally preceded by a three-digit length, so
             * "ABC" with the prefix gives "003ABC". A null buffer stays null, which lets
             * setResult() send a bare ACK for ST_OK.
             */
            public CmdResult(StCode status, @Nullable StringBuffer output, boolean addLengthPrefix) {
                byte[] buf;

                if (output == null) {
                    buf = null;
                } else {
                    buf = new byte[(addLengthPrefix ? 3 : 0) + output.length()];
                    int pos = 0;

                    if (addLengthPrefix) {
                        // Command response "lll" field: number of chars, 0~999.
                        byte[] len = String.format(Locale.ENGLISH, "%03d", output.length()).getBytes(StandardCharsets.ISO_8859_1);

                        buf[pos++] = len[0];
                        buf[pos++] = len[1];
                        buf[pos++] = len[2];
                    }

                    // ISO-8859-1 yields one byte per character, so the copy fills the space after
                    // the prefix.
                    System.arraycopy(output.toString().getBytes(StandardCharsets.ISO_8859_1), 0,
                            buf, pos, output.length());
                }

                init(status, buf);
            }

        public CmdResult(StCode status) {
            init(status, null);
        }

        @Nullable
        public byte[] getPpOutput() {
            return ppOutput;
        }

        @Nullable
        public String getPpOutputString() {
            if (ppOutput == null) {
                return null;
            } else {
                // Decodes with the same ISO-8859-1 charset used to build the bytes.
                return new String(ppOutput, StandardCharsets.ISO_8859_1);
            }
        }

        public StCode getPpStatus() {
            return ppStatus;
        }
    }


    /**
     * Holds one reply and a cursor. readFirst() and read() move readPos forward, rewind() and
     * reset() move it back, and every set method restarts it at 0.
     */
    private final class PPBuffer {
        private byte[] buffer;
        private int readPos;

        PPBuffer() {
            clear();
        }

        void clear() {
            buffer = new byte[0];
            readPos = 0;
        }

        void reset() {
            // A reply that began with ACK is replayed from the byte after it; any other reply is
            // replayed from the start.
            if (buffer.length > 0 && buffer[0] == PinPadCtrl.ACK)
                readPos = 1;
            else
                readPos = 0;
        }

        public int length() {
            // Counts the unread bytes; this is 0 once everything has been consumed.
            return buffer.length - readPos;
        }

        public void setByteResult(@Nullable Byte ctrlCharOrNull) {
            readPos = 0;
            if (ctrlCharOrNull == null) {
                buffer = new byte[]{};
            } else {
                buffer = new byte[]{ctrlCharOrNull};
            }
        }

        /**
         * Prefix command and status bytes to the data area.
         */
        private byte[] adicionaCmdEStatus(String ppCmd, StCode ppStatus, byte[] ppData) {
            // Only the first three characters of ppCmd are used, so it needs at least three. The
            // status is written as its code() in three digits, so 5 becomes "005".
            byte[] inf = new byte[6 + ppData.length];
            int pos = 0;
            byte[] bCmd, bStatus;

            bCmd = ppCmd.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < 3; i++) {
                inf[pos++] = bCmd[i];
            }

            bStatus = String.format(Locale.ENGLISH, "%03d", ppStatus.code()).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < 3; i++) {
                inf[pos++] = bStatus[i];
            }

            System.arraycopy(ppData, 0, inf, pos, ppData.length);
            return inf;
        }

        /**
         * Escape control bytes in the data area.
         */
        private byte[] escapaCtrl(byte[] inf) {
            byte[] eInf;

            // The array is sized for the worst case, where every byte doubles, then trimmed to the
            // bytes actually written.
            eInf = new byte[6 + inf.length * 2];
            int pos = 0;
            for (byte b : inf) {
                switch (b) {
                    case PinPadCtrl.DC3:
                    case PinPadCtrl.ETB:
                    case PinPadCtrl.SYN:
                        eInf[pos++] = PinPadCtrl.DC3;
                        // The escaped byte is the original plus 0x20, which the subtraction in
                        // unescape() reverses.
                        eInf[pos++] = (byte)(b + 0x20);
                        break;

                    default:
                        eInf[pos++] = b;
                        break;
                }
            }

            return Arrays.copyOfRange(eInf, 0, pos);
        }

        public void setResult(@Nullable String exppCmd, StCode ppStatus, @Nullable byte[] ppData, boolean sendAck) {
            readPos = 0;
            // A null command produces a lone NAK instead of a packet.
            if (exppCmd == null) {
                buffer = new byte[]{PinPadCtrl.NAK};
            } else {
                // With no data, ST_OK needs no packet at all. Any other status is still sent as a
                // packet with an empty data area, so the host sees the status.
                if (ppData == null) {
                    if (ppStatus == StCode.ST_OK) {
                        if (sendAck) {
                            buffer = new byte[]{PinPadCtrl.ACK};
                        } else {
                            buffer = new byte[]{};
                        }

                        return;
                    } else {
                        ppData = new byte[]{};
                    }
                }

                if (ppStatus == StCode.PP_NOTIFY) {
                    exppCmd = "NTM";
                    ppStatus = StCode.ST_OK;
                }

                byte[] inf, eInf;

                inf = adicionaCmdEStatus(exppCmd, ppStatus, ppData);
                eInf = escapaCtrl(inf);

                // The CRC is taken over the unescaped bytes in inf, not over the escaped copy.
                short crc16 = PinPadCtrl.crc16(inf, 0, inf.length, true);

                // The packet holds STX, the escaped body, ETX and two CRC bytes. A nine-byte body
                // with no escapes gives 13 bytes, or 14 with the ACK.
                int pktLenWoAck = 1 + eInf.length + 1 + 2;
                buffer = new byte[sendAck ? pktLenWoAck + 1 : pktLenWoAck];
                int pos = 0;

                // ACK:
                if (sendAck) {
                    buffer[pos++] = PinPadCtrl.ACK;
                }

                // STX:
                buffer[pos++] = PinPadCtrl.IPC_STX;

                System.arraycopy(eInf, 0, buffer, pos, eInf.length);
                pos += eInf.length;

                // ETX etc:
                buffer[pos++] = PinPadCtrl.IPC_ETX;
                // The CRC is written high byte first.
                buffer[pos++] = (byte)((crc16 >> 8) & 0xff);
                buffer[pos++] = (byte)(crc16 & 0xff);
            }
        }

        public Byte readFirst() {
            Byte b = null;
            if (readPos < buffer.length) {
                b = buffer[readPos];

                if (b == PinPadCtrl.ACK || b == PinPadCtrl.NAK || b == PinPadCtrl.EOT ||
                        b == PinPadCtrl.IPC_STX
                        ) {
                    // As expected.
                } else {
                    // Unexpected bytes are logged but still returned and consumed.
                    Log.e(LOGTAG, "Unexpected byte: " + b.toString());
                }

                readPos++;
            }

            return b;
        }

        public boolean rewind(int len) {
            boolean retVal;

            retVal = false;

            // Moves back len bytes only if that stays inside the buffer; otherwise the cursor
            // stays put and false is returned.
            int rewPos = readPos - len;
            if (rewPos >= 0 && rewPos < buffer.length) {
                readPos = rewPos;
                retVal = true;
            }

            return retVal;
        }

        public byte[] read() {
            // Returns a copy of the unread tail and marks it all consumed, so a second call
            // returns an empty array.
            byte[] s = Arrays.copyOfRange(buffer, readPos, buffer.length);
            readPos = buffer.length;

            return s;
        }
    }
}
