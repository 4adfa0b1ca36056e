/*
 * Maps each three-letter command onto IPPCompLib calls. startCmd() splits the frame's parameter
 * area into length-prefixed fields and calls the matching PP_ method. checkBlockingCmd() keeps
 * calling a started command's progress method for up to about 200 ms. Both return a CmdResult
 * whose output carries a three-digit length, which the base class wraps into a reply packet.
 * setPpCompLib() must supply the library before any command or abort runs.
 */
package br.com.jaldazo.sitef.android;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for drivers backed by an IPPCompLib implementation.
 */
abstract class PinPadDriverLibBc extends PinPadDriverLib {

    static final String LOGTAG = "PPDriverLib/Bc";
    /**
     * Stays null until setPpCompLib() is called; abortCmd(), startCmd() and checkBlockingCmd() all
     * dereference it.
     */
    private IPPCompLib ppCompLib;

    public static boolean isImplemented() {
        return true;
    }

    void setPpCompLib(IPPCompLib lib) {
        ppCompLib = lib;
    }

    @Override
    public PinPadDriverFeatures getFeatures() {
        return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_0_NONE, true);
    }

    @Override
    int abortCmd() {
        return ppCompLib.PP_Abort();
    }

    private static String[] extraiParametros(String data) {
        int len;
        List<String> fields = new ArrayList<String>();

        int pos = 0;
        while (pos < data.length()) {
            // Each field is a three-digit decimal length followed by that many characters, so
            // "003ABC002XY" gives "ABC" and "XY". An empty string gives no fields, and a length or
            // field running past the end throws.
            len = Integer.parseInt(data.substring(pos, pos + 3));
            pos += 3;
            fields.add(data.substring(pos, pos + len));
            pos += len;
        }

        return fields.toArray(new String[0]);
    }

    @Override
    CmdResult startCmd(String cmdHeader, byte[] cmdData) {
        int res;
        String[] p;
        StringBuffer pOutput = new StringBuffer();

        // Skips the start byte and command name at the front and the ETB and CRC at the back,
        // leaving only the parameters. For example, a 12-byte frame yields 5 characters.
        p = PinPadDriverLibBc.extraiParametros(
                new String(cmdData, 4, cmdData.length - 7,
                        StandardCharsets.ISO_8859_1));

        if (cmdHeader.equals("OPN")) {
            res = ppCompLib.PP_Open();
        } else if (cmdHeader.equals("CLO")) {
            res = ppCompLib.PP_Close(p[0]);
        } else if (cmdHeader.equals("DSP")) {
            res = ppCompLib.PP_Display(p[0]);
        } else if (cmdHeader.equals("DEX")) {
            res = ppCompLib.PP_DisplayEx(p[0]);
        } else if (cmdHeader.equals("GKY")) {
            // Start-style commands set pOutput to null, so ST_OK gives a bare ACK and their real
            // output comes from the matching call in checkBlockingCmd().
            res = ppCompLib.PP_StartGetKey();
            pOutput = null;
        } else if (cmdHeader.equals("GPN")) {
            res = ppCompLib.PP_StartGetPIN(p[0]);
            pOutput = null;
        } else if (cmdHeader.equals("RMC")) {
            res = ppCompLib.PP_StartRemoveCard(p[0]);
            pOutput = null;
        } else if (cmdHeader.equals("GEN")) {
            res = ppCompLib.PP_StartGenericCmd(p[0]);
            pOutput = null;
        } else if (cmdHeader.equals("CKE")) {
            res = ppCompLib.PP_StartCheckEvent(p[0]);
            pOutput = null;
        } else if (cmdHeader.equals("GCR")) {
            // GCR without parameters calls PP_ResumeGetCard() instead of PP_StartGetCard().
            if (p.length == 0) {
                res = ppCompLib.PP_ResumeGetCard();
            } else {
                res = ppCompLib.PP_StartGetCard(p[0]);
            }
            pOutput = null;
        } else if (cmdHeader.equals("GOC")) {
            // GOC needs three parameters. Fewer throws ArrayIndexOutOfBoundsException, as does
            // p[0] for any other command given none.
            res = ppCompLib.PP_StartGoOnChip(p[0], p[1], p[2]);
            pOutput = null;
        } else if (cmdHeader.equals("FNC")) {
            // Commands that keep pOutput return its text in the reply, with a "000" length when
            // nothing was written.
            res = ppCompLib.PP_FinishChip(p[0], p[1], pOutput);
        } else if (cmdHeader.equals("CHP")) {
            res = ppCompLib.PP_StartChipDirect(p[0]);
            pOutput = null;
        } else if (cmdHeader.equals("CNG")) {
            res = ppCompLib.PP_ChangeParameter(p[0]);
        } else if (cmdHeader.equals("GIN")) {
            res = ppCompLib.PP_GetInfo(p[0], pOutput);
        } else if (cmdHeader.equals("ENB")) {
            res = ppCompLib.PP_EncryptBuffer(p[0], pOutput);
        } else if (cmdHeader.equals("TLI")) {
            res = ppCompLib.PP_TableLoadInit(p[0]);
        } else if (cmdHeader.equals("TLR")) {
            res = ppCompLib.PP_TableLoadRec(p[0]);
        } else if (cmdHeader.equals("TLE")) {
            res = ppCompLib.PP_TableLoadEnd();
        } else if (cmdHeader.equals("GDU")) {
            res = ppCompLib.PP_GetDUKPT(p[0], pOutput);
        } else if (cmdHeader.equals("GTS")) {
            res = ppCompLib.PP_GetTimeStamp(p[0], pOutput);
        } else if (cmdHeader.equals("DWK")) {
            res = ppCompLib.PP_DefineWKPAN(p[0], pOutput);
        } else {
            // An unknown command throws an Error out of write() rather than producing a NAK.
            throw new Error(LOGTAG + ": Unknown PP command: " + cmdHeader);
        }

        // StCode.valueOf turns the library's integer result into the status written into the
        // reply.
        return new CmdResult(StCode.valueOf(res), pOutput, true);
    }

    @Override
    CmdResult checkBlockingCmd(String ppCompCmd, StringBuffer pOutput) {
        int res;
        long tempo;

        StringBuffer cmdOutput = new StringBuffer();

        // The polling window is about 200 ms per call, so a readSyn() with a longer timeout
        // repeats this method several times.
        tempo = System.currentTimeMillis() + 200;
        // Each progress call runs at least once; the loop repeats only while it returns 1 and time
        // is left.
        do {
            if (ppCompCmd.equals("GCR"))             // Get Card
            {
                res = ppCompLib.PP_GetCard(cmdOutput, pOutput);
            } else if (ppCompCmd.equals("GPN"))      // Get PIN
            {
                res = ppCompLib.PP_GetPIN(cmdOutput, pOutput);
            } else if (ppCompCmd.equals("RMC"))      // Remove Card
            {
                res = ppCompLib.PP_RemoveCard(pOutput);
                // RMC and GKY return no data, so clearing the buffer gives a "000" data area.
                cmdOutput.setLength(0);
            } else if (ppCompCmd.equals("GOC"))      // Go On Chip
            {
                res = ppCompLib.PP_GoOnChip(cmdOutput, pOutput);
            } else if (ppCompCmd.equals("GKY"))      // Get Key
            {
                res = ppCompLib.PP_GetKey();
                cmdOutput.setLength(0);
            } else if (ppCompCmd.equals("CKE"))      // Check Event
            {
                res = ppCompLib.PP_CheckEvent(cmdOutput);
            } else if (ppCompCmd.equals("CHP"))      // Chip Direct
            {
                res = ppCompLib.PP_ChipDirect(cmdOutput);
            } else if (ppCompCmd.equals("GEN"))      // GenericUsage
            {
                res = ppCompLib.PP_GenericCmd(cmdOutput, pOutput);
            } else {
                // Only the eight start-style commands have a progress call here. Any other
                // ppCompCmd, including those completed in startCmd(), throws an Error.
                throw new Error("Unknown PP command: " + ppCompCmd);
            }
        } while ((res == 1) && (System.currentTimeMillis() < tempo));

        // Only cmdOutput goes into the result; text the library writes to pOutput is not part of
        // the reply.
        return new CmdResult(StCode.valueOf(res), cmdOutput, true);
    }
}
