/*
 * Adapts three-letter pinpad commands to PPAbecsLib. startCmd routes each command by name. The
 * seven names in COMANDOS_ABECS have their payload decoded into a Params map of SpeCode to raw
 * bytes, which is passed whole. The remaining names get a text slice of the payload and turn the
 * returned status into a CmdResult. abortCmd and checkBlockingCmd hand off to the same PPAbecsLib
 * instance, so all calls share its state. Malformed payloads that throw
 * ArrayIndexOutOfBoundsException or NumberFormatException come back as ST_INVPARM.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PinPadDriverLibApos extends PinPadDriverLib {

    static final String LOGTAG = "PinPadDriverLib";

    public static boolean isImplemented() {
        return true;
    }

    private PPAbecsLib ppAbecsLib;

    public PinPadDriverLibApos(Activity abecsActivity, PPMessageHandler ppMessageHandler, boolean abecsDebugMode) {
        // Creates the single PPAbecsLib used by every command, abort and blocking check of this
        // driver.
        ppAbecsLib = new PPAbecsLib(abecsActivity, ppMessageHandler);
    }


    /**
     * Membership decides in startCmd whether the payload is decoded as tagged Params or sliced as
     * text, and each name needs a matching case in the first switch there.
     */
    private final static Set<String> COMANDOS_ABECS = new HashSet<>(Arrays.asList("GIX", "CEX", "EBX", "GTK", "GCX", "GOX", "FCX"));

    @Override
    public PinPadDriverFeatures getFeatures() {
        return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_1_UNENCRYPTED, true, true);
    }

    @Override
    public @Nullable String getCurrentBcVersion() {
        // Returns null and the setter below ignores its argument, so no version is kept between
        // calls.
        return null;
    }

    @Override
    public void setCurrentBcVersion(String currentBcVersion) { }

    @Override
    int abortCmd() {
        return ppAbecsLib.abort();
    }

    /**
     * Decoded payload: each SpeCode maps to its raw bytes, and the getters read those bytes as
     * text, decimal number, big-endian binary number, hex or an EMV tag list.
     */
    static class Params {

        Map<SpeCode, byte[]> params = new HashMap<>();

        public Params(byte[] param) {
            // The first 4 bytes are skipped, then blocks repeat until only 3 bytes remain, which
            // are never parsed. Each block is 3 ASCII length digits followed by entries.
            int blockStart,blockEnd, p = 4;

            while (p < param.length - 3) {
                blockStart = p;
                // With length digits "010", blockEnd is blockStart + 13, covering the 3 digits plus 10 bytes of
                // entries. Non-digit text throws NumberFormatException, which startCmd turns into
                // ST_INVPARM.
                blockEnd = blockStart + Integer.parseInt(new String(param, p, 3)) + 3; // +3 pula o tamanho
                p = blockStart + 3;

                while (p < blockEnd) {
                    // Each entry is a 2-byte big-endian id, a 2-byte big-endian length and that
                    // many data bytes; for example 00 01 00 06 plus 6 bytes stores those 6 bytes
                    // under SpeCode.valueOf(1) and advances p by 10.
                    short id = ByteBuffer.wrap(param, p, 2).getShort();
                    p += 2;

                    short len = ByteBuffer.wrap(param, p, 2).getShort();
                    p += 2;

                    // A repeated id replaces the earlier value, since the map keeps one entry per
                    // SpeCode.
                    put(id, Arrays.copyOfRange(param, p, p + len));
                    p += len;
                }
            }

            for (SpeCode k : params.keySet()){
                Log.d(LOGTAG, k + "=" + PinPadCtrl.bcMessageToLogString(params.get(k)));
            }
        }

        public boolean has(SpeCode paramId) {
            return params.containsKey(paramId);
        }

        /** Retorna o valor de um parâmetro SPE/AUT/CRI do ABECS */
        public byte[] get(SpeCode paramId) {
            return params.get(paramId);
        }

        public byte[] get(int paramId) {
            return get(SpeCode.valueOf(paramId));
        }

        public byte[] getParamOrDefault(SpeCode paramId, byte[] def) {
            byte[] param = get(paramId);
            return param != null ? param : def;
        }

        public String getStringOrDefault(SpeCode paramId, String def) {
            String param = getString(paramId);
            return param != null ? param : def;
        }

        public String getString(SpeCode paramId) {
            byte[] data = get(paramId);
            return data != null ? new String(data, StandardCharsets.ISO_8859_1) : null;
        }

        public int getNInt(SpeCode speCode) {
            // Reads the value as ASCII decimal; an absent parameter passes null to parseInt, which
            // throws NumberFormatException, as does non-digit text.
            return Integer.parseInt(getString(speCode));
        }

        public long getNLong(SpeCode speCode) {
            return Long.parseLong(getString(speCode));
        }

        public int getXInt(SpeCode speCode) {
            // The cast keeps only the low 32 bits of the parsed value.
            return (int) parseLong(get(speCode));
        }

        public long getXLong(SpeCode speCode) {
            return parseLong(get(speCode));
        }

        public long parseLong(byte[] data) {
            return parseLong(data, 0, data.length);
        }

        /**
         * Unsigned big-endian accumulation: {0x01, 0x02} gives 0x0102 = 258; with more than 8
         * bytes the earliest ones shift out of the long.
         */
        public long parseLong(byte[] data, int offset, int len) {
            long l = 0;
            for (int i = offset; i < offset + len; i++) {
                l <<= 8;
                l |= data[i] & 0xff;
            }
            return l;
        }

        /**
         * Two uppercase hex digits per byte, so {0x9F, 0x02} becomes "9F02"; null when the
         * parameter is absent.
         */
        public String getHexString(SpeCode speCode) {
            byte[] data = get(speCode);
            if (data == null) return null;
            StringBuilder sb = new StringBuilder();
            for (byte c : data) {
                sb.append(String.format("%02X", c & 0xFF));
            }
            return sb.toString();
        }

        /**
         * Retorna em hexa os dados emv passados pelo SiTef via SPE_EMVDATA
         * @return string hexa com os dados emv, ou null se o parâmetro não foi informado
         */
        public String getEmvData() {
            return getHexString(SpeCode.SPE_EMVDATA);
        }

        /**
         * Extrai os tags emv informados via SPE_TAGLIST
         * @return lista de tags emv informados via SPE_TAGLIST; cada item da lista possui somente
         * o tag em hexa
         */
        public List<String> getTaglist() {
            byte[] data = get(SpeCode.SPE_TAGLIST);
            if (data == null) return null;

            List<String> l = new ArrayList<>();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < data.length; i++) {
                sb.append(String.format("%02X", data[i]));

                // EMV tag rule: a first byte whose low 5 bits are all set is followed by more tag
                // bytes while bit 0x80 is set. For 9F 02 5F 2A 82 the list is 9F02, 5F2A, 82. A
                // multi-byte tag cut off at the end throws ArrayIndexOutOfBoundsException.
                if ((data[i] & 0x1F) == 0x1F) {
                    while (true) {
                        i++;
                        sb.append(String.format("%02X", data[i]));
                        if ((data[i] & 0x80) != 0x80) break;
                    }
                }

                l.add(sb.toString());
                // Clears the builder so the next tag starts empty.
                sb.delete(0, sb.length());
            }
            for (String s : l){
                Log.d(LOGTAG, "EMV tag: " + s);
            }
            return l;
        }

        public void put(SpeCode paramId, byte[] data) {
            params.put(paramId, data);
        }

        public void put(int paramId, byte[] data) {
            put(SpeCode.valueOf(paramId), data);
        }
    }


    @Override
    CmdResult startCmd(String cmd, byte[] param) {
        Log.d(LOGTAG, "************* startCmd: " + cmd + " " + PinPadCtrl.bcMessageToLogString(param));
        try {
            if (COMANDOS_ABECS.contains(cmd)) {
                // The payload is decoded before dispatch, so non-digit length text ends in
                // ST_INVPARM without calling PPAbecsLib.
                Params p = new Params(param);
                switch (cmd) {
                    case "GIX":
                        return ppAbecsLib.gix(p);
                    case "CEX":
                        return ppAbecsLib.cex(p);
                    case "EBX":
                        return ppAbecsLib.ebx(p);
                    case "GTK":
                        return ppAbecsLib.gtk(p);
                    case "GCX":
                        return ppAbecsLib.gcx(p);
                    case "GOX":
                        return ppAbecsLib.gox(p);
                    case "FCX":
                        return ppAbecsLib.fcx(p);
                }
                // Only reached if COMANDOS_ABECS holds a name with no case above.
                return new CmdResult(StCode.ST_INTERR, new byte[]{});
            }

            // Other commands take the payload as ISO-8859-1 text without its first 7 and last 3
            // bytes; for example a 20-byte payload yields bytes 7 to 16. Payloads of 7 bytes or
            // fewer give null.
            String s = param.length > 7 ? new String(Arrays.copyOfRange(param, 7, param.length - 3), StandardCharsets.ISO_8859_1) : null;

            StCode stCode;
            // Set only for GPN, RMC and GKY, which makes the result carry null data instead of an
            // empty array.
            boolean temResposta = false;
            switch (cmd) {
                case "OPN":
                    stCode = ppAbecsLib.opn(s);
                    break;
                case "DEX":
                    stCode = ppAbecsLib.dex(s);
                    break;
                case "GPN":
                    stCode = ppAbecsLib.gpn(s);
                    temResposta = true;
                    break;
                case "RMC":
                    stCode = ppAbecsLib.rmc(s);
                    temResposta = true;
                    break;
                case "TLI":
                    stCode = ppAbecsLib.tli(s);
                    break;
                case "TLR":
                    stCode = ppAbecsLib.tlr(s);
                    break;
                case "TLE":
                    stCode = ppAbecsLib.tle();
                    break;
                case "CLO":
                    stCode = ppAbecsLib.clo();
                    break;
                case "GKY":
                    stCode = ppAbecsLib.gky();
                    temResposta = true;
                    break;
                default:
                    stCode = StCode.ST_INTERR;
            }

            return new CmdResult(stCode, temResposta ? null : new byte[]{});
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            CliSiTefI.logStackTrace(e);
            return new CmdResult(StCode.ST_INVPARM, new byte[]{});
        }
    }

    @Override
    CmdResult checkBlockingCmd(String returnCmd, StringBuffer returnData) {
        // Passes both arguments to the same PPAbecsLib instance that handled startCmd.
        return ppAbecsLib.checkBlockingCmd(returnCmd, returnData);
    }
}
