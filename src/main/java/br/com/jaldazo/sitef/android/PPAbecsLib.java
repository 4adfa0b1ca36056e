/*
 * Translates pinpad commands, each arriving as a command body or a parsed parameter set, into
 * calls on the vendor Pinpad API. Most command methods fill a vendor input object, call the device
 * and map its ReturnCodes to an StCode. The device and its callback live in static fields that the
 * first constructor creates and every later instance shares. Device results arrive asynchronously:
 * commands call startFunc before the device call, and the caller then polls checkBlockingCmd, or
 * the method itself blocks in waitForFunc. Responses are field records grouped into blocks with a
 * length prefix. Table loading is a session in three steps, tli, tlr and tle, held in instance
 * fields.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

import br.com.positivo.api.Device;
import br.com.positivo.api.ReturnCodes;
import br.com.positivo.api.pinpad.Pinpad;
import br.com.positivo.api.pinpad.Tables;
import br.com.positivo.api.pinpad.Tables.AidTable;
import br.com.positivo.api.pinpad.Tables.CapkTable;
import br.com.positivo.api.pinpad.Tables.RevokedCertTable;
import br.com.positivo.api.pinpad.input.CheckEventInput;
import br.com.positivo.api.pinpad.input.EncryptDataInput;
import br.com.positivo.api.pinpad.input.FinishChipInput;
import br.com.positivo.api.pinpad.input.GetCardInput;
import br.com.positivo.api.pinpad.input.GetPINInput;
import br.com.positivo.api.pinpad.input.GoOnChipInput;
import br.com.positivo.lib.provider.PositivoDeviceProvider;
import br.com.positivo.lib.utils.HexUtil;
import br.com.jaldazo.sitef.android.PinPadDriverLib.CmdResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static br.com.jaldazo.sitef.android.PpCode.PP_AECTLSVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_APPVERS;
import static br.com.jaldazo.sitef.android.PpCode.PP_CAPAB;
import static br.com.jaldazo.sitef.android.PpCode.PP_CTLSVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_DKPTTDESD;
import static br.com.jaldazo.sitef.android.PpCode.PP_DKPTTDESP;
import static br.com.jaldazo.sitef.android.PpCode.PP_DPCTLSVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_DSPGRSZ;
import static br.com.jaldazo.sitef.android.PpCode.PP_DSPTXTSZ;
import static br.com.jaldazo.sitef.android.PpCode.PP_GENVERS;
import static br.com.jaldazo.sitef.android.PpCode.PP_KRNLVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_KSNTDESD00;
import static br.com.jaldazo.sitef.android.PpCode.PP_KSNTDESD99;
import static br.com.jaldazo.sitef.android.PpCode.PP_KSNTDESP00;
import static br.com.jaldazo.sitef.android.PpCode.PP_KSNTDESP99;
import static br.com.jaldazo.sitef.android.PpCode.PP_MANVERS;
import static br.com.jaldazo.sitef.android.PpCode.PP_MCTLSVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_MFSUP;
import static br.com.jaldazo.sitef.android.PpCode.PP_MKTDESD;
import static br.com.jaldazo.sitef.android.PpCode.PP_MKTDESP;
import static br.com.jaldazo.sitef.android.PpCode.PP_MNNAME;
import static br.com.jaldazo.sitef.android.PpCode.PP_MODEL;
import static br.com.jaldazo.sitef.android.PpCode.PP_PARTNBR;
import static br.com.jaldazo.sitef.android.PpCode.PP_PUREVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_SERNUM;
import static br.com.jaldazo.sitef.android.PpCode.PP_SOVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_SPECVER;
import static br.com.jaldazo.sitef.android.PpCode.PP_TABVER00;
import static br.com.jaldazo.sitef.android.PpCode.PP_TABVER99;
import static br.com.jaldazo.sitef.android.PpCode.PP_TLRMEM;
import static br.com.jaldazo.sitef.android.PpCode.PP_VCTLSVER;
import static br.com.jaldazo.sitef.android.StCode.ST_CANCEL;
import static br.com.jaldazo.sitef.android.StCode.ST_INVCALL;
import static br.com.jaldazo.sitef.android.StCode.ST_INVPARM;
import static br.com.jaldazo.sitef.android.StCode.ST_OK;
import static br.com.jaldazo.sitef.android.StCode.ST_TABVERDIF;

class PPAbecsLib {

    static final String LOGTAG = "PPCompLibPositivo";

    /**
     * Only ERRKEY is translated, to ST_ERRKEY's code. Every other vendor value is passed through
     * as its getValue() number, so for those codes the vendor's numeric value is used directly as
     * the StCode code.
     */
    static int returnCodesToInt(ReturnCodes returnCodes) {
        switch (returnCodes) {
            case ERRKEY:
                return StCode.ST_ERRKEY.code();

            default:
                return returnCodes.getValue();
        }

    }

    /**
     * The translation is done by returnCodesToInt, and StCode.valueOf then looks up the resulting
     * integer.
     */
    static StCode returnCodesToStCode(ReturnCodes returnCodes) {
        return StCode.valueOf(returnCodesToInt(returnCodes));
    }

    /**
     * This field is static, so one callback serves every instance. The constructor creates it once
     * and later rebinds it to the newest instance and handler.
     */
    private static IPinpadCallbackImpl pinpadCallback;

    /**
     * The first constructor creates this device handle, and all instances share it.
     * checkPinpadType and every command method dereference it, so none of them may run before an
     * instance has been constructed.
     */
    private static Pinpad ppcomp;

    private final Activity activity;

    public PPAbecsLib(Activity activity, PPMessageHandler handler) {
        super();
        this.activity = activity;

        // Only the first construction connects to the provider and logs the hardware model. Later
        // constructions reuse the same device and callback.
        if (ppcomp == null) {
            pinpadCallback = IPinpadCallbackImpl.getInstance();
            ppcomp = new PositivoDeviceProvider().getPinpad(activity.getApplicationContext(), pinpadCallback);
            Log.d(LOGTAG, "Modelo:" + ppcomp.getDeviceInfo().getHardwareModel());
        }

        // A fragment is created on every construction, so the callback's fragment belongs to the
        // current activity. CUSTOM_VIRTUAL_PINPAD also hands the fragment's button coordinates to
        // the device so that touches map to keys. PHYSICAL_KEYBOARD gets a fragment without
        // coordinates. BC_VIRTUAL_PINPAD and unknown models leave the callback's fragment
        // unchanged.
        PositivoPinpadTypes pinpadType = checkPinpadType();
        if (pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
            PPFragmentPositivo ppf = PPFragmentPositivo.newInstance(activity, null, false);
            ppcomp.onAttachCoordinates(ppf.getButtonsCoordList());
            pinpadCallback.setPpFragment(ppf);
        } else if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
            PPFragmentPositivo ppf = PPFragmentPositivo.newInstance(activity, null, false);
            pinpadCallback.setPpFragment(ppf);
        }

        // This replaces whatever handler and library reference an earlier instance registered on
        // the shared callback, so callbacks reach the most recently constructed instance.
        pinpadCallback.setPinpad(ppcomp, handler);
        pinpadCallback.setPPAbecsLib(this);

    }
    
    /**
     * gky sets this flag. It is cleared when checkGKY sees a final key result and when opn or clo
     * call reiniciaFlagsTeclado. While the flag is false, a GKY poll answers ST_INVCALL.
     */
    private boolean getKeyIniciado;

    private void reiniciaFlagsTeclado() {
        getKeyIniciado = false;
    }
    
    // Checagem de comandos que foram iniciados por APOS.cmdCheck() mas que não
    // terminaram de executar ainda. Como estamos interagindo com a API de alto
    // nível do fabricante, temos que implementar por conta nossa a lógica de
    // chamar quando o comando-alvo retorna.
    private CmdResult checkGKY() {
        CmdResult cmdResult;
        if (getKeyIniciado) {
            // ppFragmentGetKey returns 1 while no key has been pressed, 0 for a valid key and -1
            // for an invalid one.
            int retorno = ppFragmentGetKey();

            if (retorno == 1) {
                // Ainda nao pressionamos uma tecla valida. APOS devera chamar
                // o metodo novamente logo em seguida para checar novamente.
                cmdResult = new CmdResult(StCode.PP_PROCESSING);
            } else {
                // Any final result other than 0, such as -1, becomes ST_CANCEL. Both outcomes
                // carry an empty payload. The keypad is hidden and the flag cleared, so a further
                // GKY poll gets ST_INVCALL.
                cmdResult = new CmdResult(retorno == 0 ? ST_OK : ST_CANCEL, new byte[]{});
                ppFragmentHidePinpad();
                getKeyIniciado = false;
            }
        } else {
            cmdResult = new CmdResult(ST_INVCALL);
        }
        return cmdResult;
    }

    /**
     * GKY is resolved locally because its result comes from the on-screen fragment. Every other
     * command name is forwarded to the callback, which tracks the commands started with startFunc
     * and reports whether each is still processing.
     */
    CmdResult checkBlockingCmd(String cmdname, StringBuffer outData) {
        CmdResult cmdResult;
        if (cmdname.equals("GKY")) {
            cmdResult = checkGKY();
        } else {
            cmdResult = pinpadCallback.checkFunc(cmdname);
        }
        return cmdResult;
    }
    
    /**
     * The selection menu is shown on this instance's activity, and the dialog's result is returned
     * unchanged.
     */
    int execAidMenu(String title, String[] elements, int timeoutMs) {
        return PinpadDialog.execMenu(activity, title, elements, timeoutMs);
    }

    void showMessage(String message, int milliseconds) {
        PinpadDialog.showMessage(activity, message, milliseconds);
    }

    static byte[] formatRsp(PpCode field, String value) { return formatRspImpl(field, value); }
    static byte[] formatRsp(PpCode field, byte[] data) {
        return formatRspImpl(field, data);
    }
    /**
     * The value is zero-padded to the requested width. For example, value 7 with digitos 3 becomes
     * "007", which is then encoded like any string field. Locale.ENGLISH keeps the digits ASCII.
     */
    static byte[] formatRsp(PpCode field, int value, int digitos) {
        return formatRspImpl(field, String.format(Locale.ENGLISH, "%0" + digitos + "d", value));
    }
    /**
     * Each field is encoded as four header bytes followed by the data: the field code (high byte
     * first), then the data length (high byte first). Strings are encoded as ISO-8859-1, so each
     * character becomes exactly one byte. For example, the string "AB" gives the length bytes 0x00
     * 0x02 followed by 0x41 0x42.
     */
    private static byte[] formatRspImpl(PpCode field, Object value) {
        byte[] sub;
        if (value instanceof String) {
            sub = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
        } else if (value instanceof byte[]) {
            sub = (byte[]) value;
        } else if (value instanceof Integer) {
            sub = ((Integer) value).toString().getBytes(StandardCharsets.ISO_8859_1);
        } else {
            // Only String, byte[] and Integer values are accepted. gix passes whatever the device
            // getters or its fixed values produce, so an unexpected type stops the command with
            // this exception.
            throw new RuntimeException("Erro interno: APOS devolveu campo com tipo invalido.");
        }
        int subLen = sub.length;
        byte[] payload = new byte[4 + subLen];
        payload[0] = (byte) ((field.code() & 0XFF00) >> 8);
        payload[1] = (byte) ( field.code() & 0X00FF);
        payload[2] = (byte) ((subLen & 0XFF00) >> 8);
        payload[3] = (byte) ( subLen & 0X00FF);
        System.arraycopy(sub, 0, payload, 4, subLen);
        Log.d(PPAbecsLib.LOGTAG, "RSP: "+field + "=" + PinPadCtrl.bcMessageToLogString(sub));
        return payload;
    }

    /**
     * Field records are packed into blocks of at most 999 data bytes, and each block is preceded
     * by its size as three ASCII digits. A record is not split: if appending it would exceed 999,
     * the current block is closed first. For example, records of 600 and 500 bytes give "600" plus
     * 600 bytes, then "500" plus 500 bytes. An empty list gives an empty array.
     */
    static byte[] buildRspBlocks(List<byte[]> respValues) {
        ArrayList<Byte> finalRsp  = new ArrayList<>();
        ArrayList<Byte> blockList = new ArrayList<>();
        for (byte[] value : respValues) {
            if ((blockList.size() + value.length) > 999) {
                addRspBloc(blockList, finalRsp);
                blockList.clear();
            }
            for (byte b : value) {
                blockList.add(b);
            }
        }
        addRspBloc(blockList, finalRsp);

        // The boxed list is unboxed into the primitive array expected by CmdResult.
        Byte[] bRsp = finalRsp.toArray(new Byte[0]);
        byte[] rsp = new byte[bRsp.length];
        for (int i=0; i < bRsp.length; i++) {
            rsp[i] = bRsp[i];
        }
        return rsp;
    }

    static CmdResult buildRsp(StCode stCode, List<byte[]> respValues) {
        return new CmdResult(stCode, buildRspBlocks(respValues));
    }

    /**
     * An empty block writes nothing, so the final call in buildRspBlocks adds no stray "000"
     * prefix when the last record already closed a block. For example, a 42-byte block gets the
     * prefix "042".
     */
    private static void addRspBloc(ArrayList<Byte> blockList, ArrayList<Byte> finalRsp) {
        int blockSize = blockList.size();
        if (blockSize > 0) {
            String blockSizeTxt = String.format(Locale.ENGLISH, "%03d", blockSize);
            byte[] b = blockSizeTxt.getBytes();
            finalRsp.add(b[0]);
            finalRsp.add(b[1]);
            finalRsp.add(b[2]);
            finalRsp.addAll(blockList);
        }
    }

    /**
     * The keypad flag is reset so that a GKY left pending from an earlier session cannot answer a
     * poll in this one. The status of connectDevice is returned as is.
     */
    StCode opn(String cmdBody) {
        reiniciaFlagsTeclado();

        return returnCodesToStCode(ppcomp.connectDevice());
    }
    /**
     * The vendor abort result goes through the same ERRKEY translation as every other status.
     */
    int abort() {
        return returnCodesToInt(ppcomp.abort());
    }

    /**
     * getDeviceInfo is fetched lazily, at most once per gix call. A request that only asks for key
     * maps, KSNs or table versions therefore never queries the device information.
     */
    class DeviceProxy {
        Pinpad pinpad;
        Device device;

        public DeviceProxy(Pinpad pinpad) {
            this.pinpad = pinpad;
        }

        public Device get() {
            if (device == null) {
                device = pinpad.getDeviceInfo();
            }
            return device;
        }
    }
    /**
     * Without SPE_IDLIST, a fixed default set of fields is reported. Otherwise the IDLIST bytes
     * are read in pairs, each pair being a field code with its high byte first. For example, the
     * bytes 0x01 0x02 give code 258. An odd trailing byte is ignored by the integer division.
     */
    CmdResult gix(PinPadDriverLibApos.Params params) {
        byte[] bIdlist = params.get(SpeCode.SPE_IDLIST);
        PpCode[] idlist;
        if (bIdlist == null) {
            idlist = new PpCode[]{PP_SERNUM, PP_PARTNBR, PP_MODEL, PP_MNNAME, PP_CAPAB, PP_SOVER, PP_SPECVER, PP_MANVERS,
                    PP_APPVERS, PP_GENVERS, PP_KRNLVER, PP_CTLSVER, PP_MCTLSVER, PP_VCTLSVER,
                    PP_AECTLSVER, PP_DPCTLSVER, PP_PUREVER, PP_DSPTXTSZ, PP_DSPGRSZ, PP_MFSUP,
                    PP_MKTDESP, PP_MKTDESD, PP_DKPTTDESP, PP_DKPTTDESD, PP_TLRMEM};
        } else {
            idlist = new PpCode[bIdlist.length / 2];
            for (int i = 0; i < idlist.length; i++) {
                idlist[i] = PpCode.valueOf((bIdlist[2*i] & 0xff)*256 + bIdlist[2*i+1]);
            }
        }

        List<byte[]> respList = new ArrayList<>();
        DeviceProxy deviceProxy = new DeviceProxy(ppcomp);
        DeviceKeyMap keyMap = pinpadCallback.getKeyMap();
        // A field whose value stays null is left out of the response rather than sent empty. This
        // covers unrecognized codes, data KSN fields and device getters that return null.
        for (PpCode field : idlist) {
            Object value = null;
            switch (field) {
                case PP_SERNUM:
                    value = deviceProxy.get().getSerialNo();
                    break;
                case PP_MODEL:
                    value = deviceProxy.get().getHardwareModel();
                    break;
                case PP_MNNAME:
                    value = deviceProxy.get().getManufacturer();
                    break;
                case PP_CAPAB:
                    // The first character reports whether the device has a contactless interface,
                    // followed by a fixed nine-character suffix. A device with contactless support
                    // gives "1200000000".
                    value = (deviceProxy.get().getDeviceInterfaces().hasCtlsInterface() ? "1" : "0") + "200000000";
                    break;
                case PP_SOVER:
                    value = deviceProxy.get().getFirmwareVersion();
                    break;
                case PP_SPECVER:
                    value = deviceProxy.get().getSpecificationVersion();
                    break;
                // Both version codes report the same application version string.
                case PP_MANVERS:
                case PP_APPVERS:
                    value = deviceProxy.get().getApplicationVersion();
                    break;
                case PP_GENVERS:
                    value = "genvers unav.";
                    break;
                // The kernel version and the contactless version are both taken from
                // getCtlsVersion.
                case PP_KRNLVER:
                    value = deviceProxy.get().getCtlsVersion();
                    break;
                case PP_CTLSVER:
                    value = deviceProxy.get().getCtlsVersion();
                    break;
                case PP_MCTLSVER:
                    value = deviceProxy.get().getMasterCtlsVersion();
                    break;
                case PP_VCTLSVER:
                    value = deviceProxy.get().getVisaCtlsVersion();
                    break;
                case PP_AECTLSVER:
                    value = deviceProxy.get().getAmexCtlsVersion();
                    break;
                case PP_DPCTLSVER:
                    value = deviceProxy.get().getDiscoverCtlsVersion();
                    break;
                case PP_PUREVER:
                    value = "purever unav.";
                    break;
                // The display sizes and the MFSUP value are fixed strings, not values read from
                // the device.
                case PP_DSPTXTSZ:
                    value = "0432";
                    break;
                case PP_DSPGRSZ:
                    value = "08000800";
                    break;
                case PP_MFSUP:
                    value ="111";
                    break;
                // These two key-map fields always report UNSUPPORTED_MAP, whatever the callback
                // holds.
                case PP_MKDESP:
                case PP_MKDESD:
                    value = DeviceKeyMap.UNSUPPORTED_MAP;
                    break;
                // The four key-map fields come from the key map that the callback obtained from
                // the device. When the callback has none, a trace line is written and EMPTY_MAP is
                // sent instead, so the field is still present in the response.
                case PP_MKTDESP: {
                    if (keyMap != null) {
                        value = keyMap.getMktdesp();
                    } else {
                        CliSiTefI.trace("GIX", "PP_MKTDESP nao fornecido pelo pinpad, gerando mapa zerado.");
                        value = DeviceKeyMap.EMPTY_MAP;
                    }
                    break;
                }
                case PP_MKTDESD: {
                    if (keyMap != null) {
                        value = keyMap.getMktdesd();
                    } else {
                        CliSiTefI.trace("GIX", "PP_MKTDESD nao fornecido pelo pinpad, gerando mapa zerado.");
                        value = DeviceKeyMap.EMPTY_MAP;
                    }
                    break;
                }
                case PP_DKPTTDESP:
                    if (keyMap != null) {
                        value = keyMap.getDkpttdesp();
                    } else {
                        CliSiTefI.trace("GIX", "PP_DKPTTDESP nao fornecido pelo pinpad, gerando mapa zerado.");
                        value = DeviceKeyMap.EMPTY_MAP;
                    }
                    break;
                case PP_DKPTTDESD:
                    if (keyMap != null) {
                        value = keyMap.getDkpttdesd();
                    } else {
                        CliSiTefI.trace("GIX", "PP_DKPTTDESD nao fornecido pelo pinpad, gerando mapa zerado.");
                        value = DeviceKeyMap.EMPTY_MAP;
                    }
                    break;
                case PP_TLRMEM: {
                    // PP_TLRMEM is a fixed four-byte value and is sent as raw bytes, not as text.
                    value = new byte[]{0, 16, 0, 0};
                    break;
                }
                default:
                    // The field's position within the KSN range, computed with sub, selects the
                    // DUKPT slot. The KSN arrives through the callback, so earlier KSN data is
                    // cleared first; waitForKsnData then blocks until getDUKPT delivers the value,
                    // and a stale value from a previous request cannot be returned.
                    if (field.isBetween(PP_KSNTDESP00, PP_KSNTDESP99)) {
                        pinpadCallback.clearKsnData();
                        ppcomp.getDUKPT(field.sub(PP_KSNTDESP00));
                        value = pinpadCallback.waitForKsnData();
                    } else if (field.isBetween(PP_KSNTDESD00, PP_KSNTDESD99)) {
                        // KSN de dados nao e devolvido
                    } else if (field.isBetween(PP_TABVER00, PP_TABVER99)) {
                        // The table version is read synchronously for the slot given by the
                        // field's offset within the TABVER range.
                        value = ppcomp.getTablesVersion(field.sub(PP_TABVER00));
                    }
            }
            if (value != null) {
                respList.add(formatRspImpl(field, value));
            }
        }
        // The status is ST_OK even when some requested fields were left out.
        return buildRsp(ST_OK, respList);
    }

    /**
     * Any running operation is aborted and cached card data dropped before disconnecting, so a GTK
     * after reopening cannot return tracks from this session. The abort result is ignored; only
     * the disconnect status is returned.
     */
    StCode clo() {
        reiniciaFlagsTeclado();

        ppcomp.abort();
        pinpadCallback.clearGtkData();

        return returnCodesToStCode(ppcomp.disconnectDevice());
    }

    /**
     * SPE_CEXOPT is read by position. Character 0 enables key presses and character 1 the magnetic
     * stripe. Character 2 is '1' to wait for card insertion, '2' to wait for removal, or anything
     * else for neither. Character 3 enables contactless. For example, "0110" waits for a swipe or
     * an insertion. An option string shorter than four characters makes charAt throw, and this
     * method does not catch it.
     */
    CmdResult cex(PinPadDriverLibApos.Params params) {
        // Card data from an earlier event is discarded first, so a later GTK only returns what
        // this event captures.
        pinpadCallback.clearGtkData();

        CheckEventInput checkEventInput = new CheckEventInput();
        String cexopt = params.getString(SpeCode.SPE_CEXOPT);
        checkEventInput.setKeyPress(cexopt.charAt(0) == '1');
        checkEventInput.setMagstripe(cexopt.charAt(1) == '1');
        checkEventInput.setCompleteTracks(true);
        switch (cexopt.charAt(2)) {
            case '1':
                checkEventInput.setInsertIcc(true);
                break;
            case '2':
                checkEventInput.setRemoveIcc(true);
                break;
            default:
                checkEventInput.setInsertIcc(false);
                checkEventInput.setRemoveIcc(false);
        }
        checkEventInput.setCtls(cexopt.charAt(3) == '1');

        if (params.has(SpeCode.SPE_TIMEOUT)) {
            checkEventInput.setTimeout(params.getXInt(SpeCode.SPE_TIMEOUT));
        }

        if (params.has(SpeCode.SPE_PANMASK)) {
            checkEventInput.setPanMask(params.getString(SpeCode.SPE_PANMASK));
        }

        // startFunc must run before checkEvent so that the callback can record the asynchronous
        // result under "CEX". The caller then polls checkBlockingCmd("CEX"). The immediate result
        // has no payload; card data is collected by the callback for GTK.
        pinpadCallback.startFunc("CEX");
        ReturnCodes ret = ppcomp.checkEvent(checkEventInput);
        return new CmdResult(returnCodesToStCode(ret), null);
    }

    /**
     * Nothing is shown. The message is only logged, and ST_OK is returned so the caller proceeds.
     */
    StCode dsp(String msg) {
        Log.d(LOGTAG, "DSP não implementado (" + msg + ")");
        return ST_OK;
    }

    /**
     * On models that have a fragment, the message is shown without its first three characters; a
     * message shorter than three characters makes substring throw. Other models ignore the text
     * and still get ST_OK.
     */
    StCode dex(String msg) {
        Log.d(LOGTAG, "DEX (" + msg + ")");

        PositivoPinpadTypes positivoPinpadTypes = checkPinpadType();

        if (positivoPinpadTypes == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD || positivoPinpadTypes == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
            pinpadCallback.ppFragmentShowText(msg.substring(3));
        }

        return ST_OK;
    }

    /**
     * SPE_TRACKS is read by position and defaults to "1111", meaning everything. Character 0
     * selects the PAN, sent as PP_ENCPAN, and characters 1 to 3 select tracks 1 to 3. For example,
     * "0100" returns only track 1. Data the callback did not capture is skipped silently. The
     * cache is cleared afterwards, so a second GTK returns an empty response.
     */
    CmdResult gtk(PinPadDriverLibApos.Params params) {
        List<byte[]> respValues = new ArrayList<>();
        String tracks = params.getStringOrDefault(SpeCode.SPE_TRACKS, "1111");
        if (tracks.charAt(0) == '1') {
            if (pinpadCallback.gtkPan != null) {
                respValues.add(formatRspImpl(PpCode.PP_ENCPAN, pinpadCallback.gtkPan));
            }
        }
        if (tracks.charAt(1) == '1') {
            if (pinpadCallback.gtkTrack1 != null) {
                respValues.add(formatRspImpl(PpCode.PP_TRACK1, pinpadCallback.gtkTrack1));
            }
        }
        if (tracks.charAt(2) == '1') {
            if (pinpadCallback.gtkTrack2 != null) {
                respValues.add(formatRspImpl(PpCode.PP_TRACK2, pinpadCallback.gtkTrack2));
            }
        }
        if (tracks.charAt(3) == '1') {
            if (pinpadCallback.gtkTrack3 != null) {
                respValues.add(formatRspImpl(PpCode.PP_TRACK3, pinpadCallback.gtkTrack3));
            }
        }
        pinpadCallback.clearGtkData();

        return buildRsp(ST_OK, respValues);
    }

    /**
     * The body is fixed-width text following the layout below. Key types 0 and 2 are refused with
     * ST_INVPARM. Type 1 uses the master key with the working key. Type 3 uses DUKPT without a
     * working key. Any other type leaves the algorithm unset and continues. The two message lines
     * are joined with a newline, and the callback gets an extra trailing newline.
     */
    StCode gpn(String body) {
        // 0  (01) - Key Type
        // 1  (02) - Key Index
        // 3  (32) - Working Key
        // 35 (02) - PAN len
        // 37 (20) - PAN digits
        // 57 (02) - Min len
        // 59 (02) - Max len
        // 61 (16) - Msg 1
        // 77 (16) - Msg 2

        GetPINInput input = new GetPINInput();
        // A body that is too short or has non-digit numeric fields ends up in the catch below as
        // ST_INVPARM, before anything reaches the device.
        try {
            String keyType   = body.substring(0, 1);
            int keyIndex     = Integer.parseInt(body.substring(1, 3));
            String key       = body.substring(3, 3+32);
            int panLength    = Integer.parseInt(body.substring(35, 35+2));
            int minLen       = Integer.parseInt(body.substring(57, 57+2));
            int maxLen       = Integer.parseInt(body.substring(59, 59+2));
            String linha1    = body.substring(61, 61+16);
            String linha2    = body.substring(77, 77+16);
            String mensagem  = linha1 + "\n" + linha2;

            if (keyType.equals("0") || keyType.equals("2")) {
                return ST_INVPARM;
            } else if (keyType.equals("1")) {
                input.setAlgorithm(GetPINInput.Algorithm.MasterKey_3DES);
                input.setWorkingKey(key);
            } else if (keyType.equals("3")) {
                input.setAlgorithm(GetPINInput.Algorithm.DUKPT_3DES);
            }
            input.setKeyIndex(keyIndex);
            if (panLength > 0) {
                // 12+25 is offset 37, the PAN start in the layout above. With panLength 16,
                // characters 37 to 52 are read. A length of 0 sends no PAN.
                input.setPan(body.substring(12+25, 12+25 + panLength));
            }
            input.setMinLength(minLen);
            input.setMaxLength(maxLen);
            input.setDisplayMsg(mensagem);
            pinpadCallback.setPinMessage(mensagem + "\n");
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return ST_INVPARM;
        }

        // PIN entry completes asynchronously: the callback records it under "GPN", and the caller
        // polls checkBlockingCmd for the outcome. The status returned here only tells whether
        // getPIN accepted the request.
        pinpadCallback.startFunc("GPN");
        ReturnCodes ret = ppcomp.getPIN(input);
        Log.d(LOGTAG, "input:" + input);
        return returnCodesToStCode(ret);
    }

    /**
     * Tracking starts before removeCard so the callback can report the removal under "RMC". Only
     * the immediate acceptance status is returned.
     */
    StCode rmc(String cmdBody) {
        pinpadCallback.startFunc("RMC");
        return returnCodesToStCode(ppcomp.removeCard());
    }

    /**
     * SPE_MTHDDAT selects the method: 10 is master-key ECB, 11 master-key CBC, 50 DUKPT ECB and 51
     * DUKPT CBC. Unlike the other commands, ebx blocks in waitForFunc until the callback delivers
     * the encrypted data, then returns its status and output together. If encryptData refuses
     * immediately, no wait happens and the output is empty.
     */
    CmdResult ebx(PinPadDriverLibApos.Params params) {
        EncryptDataInput input = new EncryptDataInput();
        if (params.has(SpeCode.SPE_DATAIN)) {
            input.setData(params.getHexString(SpeCode.SPE_DATAIN));
        }
        EncryptDataInput.DataAlgorithm dataAlgorithm = null;
        if (params.has(SpeCode.SPE_MTHDDAT)) {
            switch (params.getString(SpeCode.SPE_MTHDDAT)) {
                case "10":
                    dataAlgorithm = EncryptDataInput.DataAlgorithm.MK_3DES_ECB;
                    break;
                case "11":
                    dataAlgorithm = EncryptDataInput.DataAlgorithm.MK_3DES_CBC;
                    break;
                case "50":
                    dataAlgorithm = EncryptDataInput.DataAlgorithm.DUKPT_3DES_ECB;
                    break;
                case "51":
                    dataAlgorithm = EncryptDataInput.DataAlgorithm.DUKPT_3DES_CBC;
                    break;
                default:
                    // An unknown method code returns here with a null payload, while a missing
                    // SPE_MTHDDAT reaches the ST_INVPARM branch below with an empty one.
                    return new CmdResult(returnCodesToStCode(ReturnCodes.INVPARM), null);
            }
        }

        StCode   stCode;
        byte[] dataOut ;
        if (dataAlgorithm != null) {
            input.setAlgorithm(dataAlgorithm);

            if (params.has(SpeCode.SPE_WKENC)) {
                input.setWorkingKey(params.getHexString(SpeCode.SPE_WKENC));
            }

            if (params.has(SpeCode.SPE_KEYIDX)) {
                input.setKeyIndex(params.getNInt(SpeCode.SPE_KEYIDX));
            }

            if (params.has(SpeCode.SPE_IVCBC)) {
                input.setInitialization_Vector(params.getHexString(SpeCode.SPE_IVCBC));
            }

            pinpadCallback.startFunc("EBX");
            ReturnCodes retCode = ppcomp.encryptData(input);
            if (retCode == ReturnCodes.OK) {
                CmdResult result = pinpadCallback.waitForFunc("EBX");
                stCode = result.getPpStatus();
                dataOut = result.getPpOutput();
            } else {
                stCode = returnCodesToStCode(retCode);
                dataOut = new byte[]{};
            }
        } else {
            stCode = ST_INVPARM;
            dataOut = new byte[]{};
        }

        return new CmdResult(stCode, dataOut);
    }
    
    /**
     * The keypad is shown and the flag set, and ST_OK is returned at once. The key result is
     * obtained later through checkBlockingCmd("GKY"), which polls the fragment until a key
     * arrives.
     */
    public StCode gky() {
        ppFragmentShowPinpadFuncOnly();
        
        getKeyIniciado = true;
        
        return ST_OK;
    }

    /**
     * SPE_AIDLIST is cut into four-character entries, so "01020305" becomes "0102" and "0305". A
     * length that is not a multiple of four makes the last substring throw. Date and time have no
     * has() check: SPE_TRNDATE is read as YYMMDD and SPE_TRNTIME as HHMMSS, and a missing or
     * malformed value throws out of this method.
     */
    CmdResult gcx(PinPadDriverLibApos.Params params) {
        GetCardInput ginput = new GetCardInput();
        if (params.has(SpeCode.SPE_TRNTYPE)) {
            ginput.setTransactionType(params.getHexString(SpeCode.SPE_TRNTYPE));
        }
        if (params.has(SpeCode.SPE_ACQREF)) {
            ginput.setAcquirerId(params.getNInt(SpeCode.SPE_ACQREF));
        }
        if (params.has(SpeCode.SPE_APPTYPE)) {
            ginput.setCardAppType(params.getNInt(SpeCode.SPE_APPTYPE));
        }
        if (params.has(SpeCode.SPE_AIDLIST)) {
            String aidList = params.getString(SpeCode.SPE_AIDLIST);
            List<String> indexList = new ArrayList<>();
            for (int i = 0; i < aidList.length(); i += 4) {
                indexList.add(aidList.substring(i, i + 4));
            }
            ginput.setAcqIndexList(indexList);
        }
        if (params.has(SpeCode.SPE_AMOUNT)) {
            ginput.setTransactionAmount(params.getNLong(SpeCode.SPE_AMOUNT));
        }
        if (params.has(SpeCode.SPE_CASHBACK)) {
            ginput.setCashbackAmount(params.getNLong(SpeCode.SPE_CASHBACK));
        }
        if (params.has(SpeCode.SPE_TRNCURR)) {
            ginput.setTransactionCurrency(params.getNInt(SpeCode.SPE_TRNCURR));
        }
        String transactionDateStr = params.getString(SpeCode.SPE_TRNDATE);
        String transactionTimeStr = params.getString(SpeCode.SPE_TRNTIME);
        // The two-digit year is offset by 2000, and the month is shifted to Calendar's zero-based
        // months.
        int ano  = Integer.parseInt(transactionDateStr.substring(0, 2)) + 2000;
        int mes  = Integer.parseInt(transactionDateStr.substring(2, 4));
        int dia  = Integer.parseInt(transactionDateStr.substring(4, 6));
        int hora = Integer.parseInt(transactionTimeStr.substring(0, 2));
        int min  = Integer.parseInt(transactionTimeStr.substring(2, 4));
        int seg  = Integer.parseInt(transactionTimeStr.substring(4, 6));
        Calendar calculadora = Calendar.getInstance();
        calculadora.set(ano, mes - 1, dia, hora, min, seg);
        ginput.setTransactionDate(calculadora.getTime());


        // When SPE_GCXOPT is absent it defaults to all zeros. Only its first character, the
        // contactless switch, is used.
        String gcxopt = params.getStringOrDefault(SpeCode.SPE_GCXOPT, "00000");
        ginput.setContactlessEnabled(gcxopt.charAt(0) == '1');

        if (params.has(SpeCode.SPE_PANMASK)) {
            ginput.setPanMask(params.getNInt(SpeCode.SPE_PANMASK));
        }

        if (params.has(SpeCode.SPE_TAGLIST)) {
            ginput.setListTagsEMV(params.getTaglist());
        }

        if (params.has(SpeCode.SPE_TIMEOUT)) {
            ginput.setTimeout(params.getXInt(SpeCode.SPE_TIMEOUT));
        }

        // startFunc precedes getCard so the asynchronous card result is recorded under "GCX" for
        // checkBlockingCmd.
        pinpadCallback.startFunc("GCX");
        ReturnCodes ret = ppcomp.getCard(ginput);

        return new CmdResult(returnCodesToStCode(ret), null);
    }

    /**
     * SPE_GOXOPT defaults to all zeros. Character 0 enables the PAN exception list, character 1
     * forces online, and character 2 controls PIN bypass. SPE_MTHDPIN 1 selects master key, with
     * an optional working key, and 3 selects DUKPT. Any other value returns INVPARM before the
     * device is called.
     */
    CmdResult gox(PinPadDriverLibApos.Params params) {
        GoOnChipInput go = new GoOnChipInput();
        if (params.has(SpeCode.SPE_TRNTYPE)) {
            // SPE_TRNTYPE is read here as an integer with getXInt, whereas gcx passes it as a hex
            // string.
            go.setTransactionType(params.getXInt(SpeCode.SPE_TRNTYPE));
        }
        if (params.has(SpeCode.SPE_AMOUNT)) {
            go.setTransactionAmount(params.getNLong(SpeCode.SPE_AMOUNT));
        }
        if (params.has(SpeCode.SPE_CASHBACK)) {
            go.setCashbackAmount(params.getNLong(SpeCode.SPE_CASHBACK));
        }
        if (params.has(SpeCode.SPE_TRNCURR)) {
            go.setTransactionCurrency(params.getNInt(SpeCode.SPE_TRNCURR));
        }
        String goxopt = params.getStringOrDefault(SpeCode.SPE_GOXOPT, "00000");
        go.setPanOnExceptionList(goxopt.charAt(0) == '1');
        go.setForceOnline       (goxopt.charAt(1) == '1');
        // This switch is inverted: '1' in the third position disallows bypass, and any other
        // character, including the default '0', allows it.
        go.setAllowBypass       (goxopt.charAt(2) != '1');

        if (params.has(SpeCode.SPE_MTHDPIN)) {
            String mthdpin = params.getString(SpeCode.SPE_MTHDPIN);

            if (mthdpin.equals("1")) {
                go.setAlgorithm(GetPINInput.Algorithm.MasterKey_3DES);
                if (params.has(SpeCode.SPE_WKENC)) {
                    go.setWorkingKey(params.getHexString(SpeCode.SPE_WKENC));
                }
            } else if (mthdpin.equals("3")) {
                go.setAlgorithm(GetPINInput.Algorithm.DUKPT_3DES);
            } else {
                return new CmdResult(returnCodesToStCode(ReturnCodes.INVPARM), null);
            }

        }
        if (params.has(SpeCode.SPE_KEYIDX)) {
            go.setKeyIndex(params.getNInt(SpeCode.SPE_KEYIDX));
        }

        // The PIN message is reset first so that a message from an earlier GPN or GOX is not shown
        // when this call supplies none.
        pinpadCallback.setPinMessage(null);
        if (params.has(SpeCode.SPE_DSPMSG)) {
            String mensagem = params.getString(SpeCode.SPE_DSPMSG);
            go.setDisplayMsg(mensagem);
            pinpadCallback.setPinMessage(mensagem);
        }

        if (params.has(SpeCode.SPE_TRMPAR)) {
            byte[] trmpar = params.get(SpeCode.SPE_TRMPAR);
            // SPE_TRMPAR needs at least ten bytes. Bytes 0 to 3 hold the floor limit, byte 4 the
            // target percentage, bytes 5 to 8 the threshold and byte 9 the maximum target
            // percentage.
            go.setTerminalFloorLimit(params.parseLong(trmpar, 0, 4));
            go.setTargetPercentage(trmpar[4]);
            go.setThresholdValue(params.parseLong(trmpar,5, 4));
            go.setMaxTargetPercentage(trmpar[9]);
        }

        if (params.has(SpeCode.SPE_TAGLIST)) {
            go.setListTagsEMV(params.getTaglist());
        }

        if (params.has(SpeCode.SPE_TIMEOUT)) {
            go.setTimeout(params.getXInt(SpeCode.SPE_TIMEOUT));
        }

        // The chip processing result arrives asynchronously under "GOX" and is read through
        // checkBlockingCmd.
        pinpadCallback.startFunc("GOX");
        ReturnCodes ret = ppcomp.goOnChip(go);

        return new CmdResult(returnCodesToStCode(ret), null);
    }

    /**
     * The first character of SPE_FCXOPT gives the host outcome: '0' approved, '1' denied, '2'
     * communication failed. Any other character leaves CommResult unset. As with GOX, the final
     * result arrives through the callback under "FCX".
     */
    CmdResult fcx(PinPadDriverLibApos.Params params) {
        FinishChipInput fcx = new FinishChipInput();
        if (params.has(SpeCode.SPE_FCXOPT)) {
            switch (params.getString(SpeCode.SPE_FCXOPT).charAt(0)) {
                case '0':
                    fcx.setCommResult(FinishChipInput.CommResult.HOST_TRANSACTION_APPROVED);
                    break;
                case '1':
                    fcx.setCommResult(FinishChipInput.CommResult.HOST_TRANSACTION_DENIED);
                    break;
                case '2':
                    fcx.setCommResult(FinishChipInput.CommResult.HOST_COMM_FAILED);
                    break;
            }
        }

        if (params.has(SpeCode.SPE_ARC)) {
            fcx.setAuthorizationResponseCode(params.getString(SpeCode.SPE_ARC));
        }

        if (params.has(SpeCode.SPE_EMVDATA)) {
            fcx.setIssuerData(params.getEmvData());
        }

        if (params.has(SpeCode.SPE_TAGLIST)) {
            fcx.setTagsEmv(params.getTaglist());
        }

        if (params.has(SpeCode.SPE_TIMEOUT)) {
            fcx.setTimeout(params.getXInt(SpeCode.SPE_TIMEOUT));
        }

        pinpadCallback.startFunc("FCX");
        ReturnCodes ret = ppcomp.finishChip(fcx);
        return new CmdResult(returnCodesToStCode(ret), null);
    }

    // Parsing das tabelas ---------------------------------------------------------------------------------------------------------------------
    static class TablesProxy {
        private final List<AidTable>         aidTables         = new ArrayList<>();
        private final List<CapkTable>        capkTables        = new ArrayList<>();
        private final List<RevokedCertTable> revokedCertTables = new ArrayList<>();

        public TablesProxy() {
        }

        public void addAid(AidTable aidTable) {
            aidTables.add(aidTable);
        }

        public void addCapk(CapkTable capkTable) {
            capkTables.add(capkTable);
        }

        public void addRevoked(RevokedCertTable revokedCertTable) {
            revokedCertTables.add(revokedCertTable);
        }

        public Tables getTables() {
            return new Tables(aidTables, capkTables, revokedCertTables);
        }
    }

    /**
     * This map is null outside a table session. tli creates it and tle sets it back to null, and
     * tlr and tle answer ST_INVCALL while it is null. Keys are acquirer ids taken from the
     * records.
     */
    private Map<Integer, TablesProxy> tablesPerAcq;
    private String tableTimestamp;
    /**
     * An index of 0 means the session covers all acquirers. Any other value keeps only records
     * whose acquirer matches it. tle sets it to -1 when the session closes.
     */
    private int tableAcqIdx;

    /**
     * Fields are read at fixed character positions. Characters 0 to 2 hold the record length and
     * character 3 the table type. The AID length at 8 to 10 counts bytes and is doubled into hex
     * characters, so "07" reads 14 characters from position 10. Amount limits are parsed with
     * HexUtil.toInt rather than as decimals. Any short or non-numeric field throws, and tlr
     * catches it.
     */
    private AidTable parseAidTable(String register) {
        AidTable.Builder builder = new AidTable.Builder();

        // SUBLEN
        int len                     = Integer.parseInt(register.substring  (0,3));
        // TABID
        int acquirerId              = Integer.parseInt(register.substring  (4,6));
        String aidIndex             =                  register.substring  (6,8);
        String aid                  =                  register.substring  (10, 10 + 2*Integer.parseInt(register.substring(8,10)));
        // RFU
        int cardAppType             = Integer.parseInt(register.substring  (42,44));
        String defaultLabel         =                  register.substring  (44,60);
        // RFU
        String cardAppVer1          =                  register.substring  (62,66);
        String cardAppVer2          =                  register.substring  (66,70);
        String cardAppVer3          =                  register.substring  (70,74);
        int termCountryCode         = Integer.parseInt(register.substring  (74,77));
        int currencyCode            = Integer.parseInt(register.substring  (77,80));
        int currencyExponent        = Integer.parseInt(register.substring  (80,81));
        String merchantId           =                  register.substring  (81,96);
        int merchantCategoryCode    = Integer.parseInt(register.substring  (96,100));
        String termId               =                  register.substring  (100,108);
        String termCapab            =                  register.substring  (108,114);
        String additionalTermCapab  =                  register.substring  (114,124);
        int termType                = Integer.parseInt(register.substring (124,126));
        String termDefaultAction    =                  register.substring(126,136);
        String termDenialAction     =                  register.substring(136,146);
        String termOnlineAction     =                  register.substring(146,156);
        int termFloorLimit          = HexUtil.toInt   (register.substring(156,164));
        char transacCatCode         =                  register.charAt   (164);
        char ctlsAction             =                  register.charAt   (165);
        char ctlsMode               =                  register.charAt   (166);
        int ctlsTransacLimit        = HexUtil.toInt   (register.substring(167,175));
        int ctlsFloorLimit          = HexUtil.toInt   (register.substring(175,183));
        int ctlsCvmReqLimit         = HexUtil.toInt   (register.substring(183,191));
        String magStripeAppVerNo      =                  register.substring(191,195);
        int aidPriority             = Integer.parseInt(register.substring(195,196));
        String tdol                 =                  register.substring(196,236);
        String ddol                 =                  register.substring(236,276);
        // RFU

        builder.setAcquirerId(acquirerId);
        builder.setAidIndex(aidIndex);
        builder.setAid(aid);
        builder.setCardAppType(cardAppType);
        builder.setDefaultLabel(defaultLabel);
        builder.setCardAppVer1(cardAppVer1);
        builder.setCardAppVer2(cardAppVer2);
        builder.setCardAppVer3(cardAppVer3);
        builder.setTermCountryCode(termCountryCode);
        builder.setTransactionCurrencyCode(currencyCode);
        builder.setTransactionCurrencyExponent(currencyExponent);
        builder.setMerchantId(merchantId);
        builder.setMerchantCategoryCode(merchantCategoryCode);
        builder.setTermId(termId);
        builder.setTermCapab(termCapab);
        builder.setAdditionalTermCapab(additionalTermCapab);
        builder.setTermType(termType);
        builder.setTermDefaultActionCode(termDefaultAction);
        builder.setTermDenialActionCode(termDenialAction);
        builder.setTermOnlineActionCode(termOnlineAction);
        builder.setTermFloorLimit(termFloorLimit);
        builder.setTransactionCatCode(transacCatCode);
        builder.setCtlsAction(ctlsAction);
        builder.setCtlsMode(ctlsMode);
        builder.setCtlsTransacLimit(ctlsTransacLimit);
        builder.setCtlsFloorLimit(ctlsFloorLimit);
        builder.setCtlsCvmReqLimit(ctlsCvmReqLimit);
        builder.setMagStripeAppVerNo(magStripeAppVerNo);
        builder.setAidPriority(aidPriority);
        builder.setTdol(tdol);
        builder.setDdol(ddol);

        // Optional trailing fields depend on the declared length. Above 284 come the contactless
        // action codes, above 314 the contactless capabilities, above 331 the mobile transaction
        // limit, and above 339 issuer script support.
        if (len > 284) {
            String termCtlsDefaultAction = register.substring(284,294);
            String termCtlsDenialAction  = register.substring(294,304);
            String termCtlsOnlineAction  = register.substring(304,314);
            builder.setTermCtlsDefaultActionCode(termCtlsDefaultAction);
            builder.setTermCtlsDenialActionCode( termCtlsDenialAction);
            builder.setTermCtlsOnlineActionCode( termCtlsOnlineAction);
            if (len > 314) {
                String ctlsTermCapab          = register.substring(314, 320);
                char   mobileCapab            = register.charAt   (320);
                String ctlsAdditTermCapab     = register.substring(321,331);
                // When the record ends before position 331, the mobile limit defaults to the
                // contactless transaction limit, and issuer script support defaults to 0.
                int ctlsTransactionLimitMobile = ctlsTransacLimit;
                int issuerScriptSupport           = 0;
                builder.setCtlsTerminalCapabilities(ctlsTermCapab);
                builder.setMobcvm(mobileCapab);
                builder.setCtlsAdditionalTerminalCapabilities(ctlsAdditTermCapab);
                if (len > 331) {
                    ctlsTransactionLimitMobile = HexUtil.toInt(register.substring(331, 339));
                    if (len > 339) {
                        issuerScriptSupport = Integer.parseInt(register.substring(339, 340));
                    }
                }
                builder.setCtlsTransactionLimitMobile(ctlsTransactionLimitMobile);
                builder.setCtlsIssuerScriptSupport(issuerScriptSupport);
            }
        }

        return builder.build();
    }

    /**
     * The exponent length is one digit at position 22, and the modulus length is three digits at
     * positions 29 to 31. Both count bytes and are doubled into hex characters, so a modulus
     * length of "144" reads 288 characters from position 32. The checksum flag sits at 528,
     * followed by 40 checksum characters, so a shorter record throws.
     */
    private CapkTable parseCapkTable(String register) {
        CapkTable.Builder builder = new CapkTable.Builder();

        int acquirerId              = Integer.parseInt(register.substring  (4,6));
        String capkIndex            =                  register.substring  (6,8);
        String rid                  =                  register.substring  (8,18);
        String capkIndex2           =                  register.substring  (18,20);
        // RFU
        String keyExp               =                  register.substring  (23, 23 + 2*Integer.parseInt(register.substring(22,23)));
        String keyMod               =                  register.substring  (32, 32 + 2*Integer.parseInt(register.substring(29,32)));
        int useChecksum             = Integer.parseInt(register.substring  (528,529));
        String checksum             = register.substring(529,569);

        builder.setAcquirerId(acquirerId);
        builder.setCapkIndex(capkIndex);
        builder.setRid(rid);
        builder.setCapkIndex(capkIndex2);
        builder.setKeyExp(keyExp);
        builder.setKeyMod(keyMod);
        builder.setUseChecksum(useChecksum == 1);
        builder.setChecksum(checksum);

        return builder.build();
    }

    /**
     * Revoked-certificate records carry only the acquirer, index, RID and a six-character
     * certificate serial number.
     */
    private RevokedCertTable parseRevokedTable(String register) {
        RevokedCertTable.Builder builder = new RevokedCertTable.Builder();

        int acquirerId               = Integer.parseInt(register.substring  (4,6));
        String capkIndex             =                  register.substring  (6,8);
        String rid                   =                  register.substring  (8,18);
        String capkIndex2            =                  register.substring  (18,20);
        String certSerialNumber      =                  register.substring  (20,26);

        builder.setAcquirerId(acquirerId);
        builder.setCapkIndex(capkIndex);
        builder.setRid(rid);
        builder.setCapkIndex(capkIndex2);
        builder.setCertSerialNumber(certSerialNumber);

        return builder.build();
    }

    /**
     * The proxy is created on first use, so only acquirers that actually sent records get an
     * entry, and tle's check for an empty map can tell that nothing was received.
     */
    private TablesProxy getTableProxy(int acquirerId) {
        TablesProxy tablesProxy = tablesPerAcq.get(acquirerId);
        if (tablesProxy == null) {
            tablesProxy = new TablesProxy();
            tablesPerAcq.put(acquirerId, tablesProxy);
        }
        return tablesProxy;
    }

    /**
     * Opens a table session. The body is a two-digit acquirer index followed by a ten-character
     * version. The map is replaced before parsing, so any tables collected earlier are discarded,
     * and the session is open even when parsing fails with ST_INVPARM. ST_OK means the device
     * already holds this version; ST_TABVERDIF tells the caller to send the tables.
     */
    StCode tli(String body) {
        // target_aid  ( 2)
        // version     (10)
        try {
            tablesPerAcq = new HashMap<>();
            tableAcqIdx = Integer.parseInt(body.substring(0, 2));
            tableTimestamp = body.substring(2, 12);
            String pinpadTableTimestamp = ppcomp.getTablesVersion(tableAcqIdx);
            if (pinpadTableTimestamp.equals(tableTimestamp)) {
                return ST_OK;
            } else {
                return ST_TABVERDIF;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            CliSiTefI.logStackTrace(e);
            return ST_INVPARM;
        }
    }

    /**
     * After a two-digit count, the body holds records that each begin with their own three-digit
     * length. The loop advances by those lengths: starting at 2, a record of length 284 moves idx
     * to 286. It stops when fewer than two characters remain. An invalid record is logged and
     * skipped, but its length still advances idx. A bad length prefix ends the call with
     * ST_INVPARM, and the records already added stay in the session.
     */
    StCode tlr(String body) {
        if (tablesPerAcq == null) {
            return ST_INVCALL;
        }
        try {

            int numRegisters = Integer.parseInt(body.substring(0, 2));
            int idx = 2;
            do {
                int sublen = Integer.parseInt(body.substring(idx, idx + 3));
                String register = body.substring(idx, idx + sublen);
                try {
                    int tableId = Integer.parseInt(register.substring(3, 4));
                    switch (tableId) {
                        case 1:
                            AidTable aidTable = parseAidTable(register);
                            int aTabAid = aidTable.getAcquirerId();
                            // Records for other acquirers are dropped when the session targets one
                            // acquirer.
                            if (tableAcqIdx == 0 || tableAcqIdx == aTabAid) {
                                getTableProxy(aTabAid).addAid(aidTable);
                            }
                            break;
                        case 2:
                            CapkTable capkTable = parseCapkTable(register);
                            int cTabAid = capkTable.getAcquirerId();
                            if (tableAcqIdx == 0 || tableAcqIdx == cTabAid) {
                                getTableProxy(cTabAid).addCapk(capkTable);
                            }
                            break;
                        case 3:
                            RevokedCertTable revokedCertTable = parseRevokedTable(register);
                            int rTabAid = revokedCertTable.getAcquirerId();
                            if (tableAcqIdx == 0 || tableAcqIdx == rTabAid) {
                                getTableProxy(rTabAid).addRevoked(revokedCertTable);
                            }
                            break;
                        default:
                            CliSiTefI.trace("TLR", "Tipo de registro desconhecido: TAB_ID " + tableId);
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    CliSiTefI.trace("TLR", "Ignorando registro invalido.");
                    CliSiTefI.logStackTrace(e);
                }
                idx += sublen;
            } while (idx <= body.length() - 2);

            return ST_OK;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            CliSiTefI.logStackTrace(e);
            return ST_INVPARM;
        }
    }

    /**
     * This loads everything collected since tli and then closes the session. A load that the
     * device refuses or fails ends the loads, and its status is returned.
     */
    StCode tle() {
        if (tablesPerAcq == null) {
            return ST_INVCALL;
        }
        StCode ret = ST_OK;
        if (tablesPerAcq.size() > 0) {
            // For a session that covers all acquirers, a fixed AID table is loaded under acquirer
            // 0 first, and its status decides whether the per-acquirer loads run at all.
            if (tableAcqIdx == 0) {
                // Carga para todos os adquirentes: antes das tabelas recebidas, carrega uma tabela AID fixa.
                ArrayList<AidTable> bcAidList = new ArrayList<>();
                bcAidList.add(parseAidTable("2841990107A999999999999900000000000000000098DUMMY           030002000200020769862000000000000001000000000000E0F0C8FF80B0F00122FE50BCA0000000000000FE50BCF80000000000R00000000000000000000000000000009F02065F2A029A039C0195059F370400000000009F37040000000000000000000000000000000000Y1Z1Y3Z3"));

                // Each load is tracked under "TLE", and the method blocks in waitForFunc for the
                // device's result whenever loadTables accepts the request.
                pinpadCallback.startFunc("TLE");
                ReturnCodes rc = ppcomp.loadTables(new Tables(bcAidList, new ArrayList<>(), new ArrayList<>()), tableTimestamp, tableAcqIdx);

                ret = rc != ReturnCodes.OK ? returnCodesToStCode(rc) : pinpadCallback.waitForFunc("TLE").getPpStatus();
            }
            // Acquirers are loaded in HashMap iteration order. The first failing status stops the
            // remaining loads.
            for (Integer acquirerId : tablesPerAcq.keySet()) {
                if (ret != ST_OK) {
                    break;
                }
                pinpadCallback.startFunc("TLE");
                ReturnCodes rc = ppcomp.loadTables(tablesPerAcq.get(acquirerId).getTables(), tableTimestamp, acquirerId);

                ret = rc != ReturnCodes.OK ? returnCodesToStCode(rc) : pinpadCallback.waitForFunc("TLE").getPpStatus();
            }
        } else {
            // When no records were collected, the tables for the session's index are cleared
            // instead of loaded, and ST_OK is returned without checking the result of clearTables.
            ppcomp.clearTables(tableAcqIdx);
            ret = ST_OK;
        }
        // The session state is reset whatever the outcome, so a failed load needs a new tli before
        // tlr or tle can be used again.
        tablesPerAcq = null;
        tableAcqIdx = -1;
        tableTimestamp = null;

        return ret;
    }

    /**
     * Holds the four key-map strings that gix reports for triple-DES master keys and DUKPT.
     * EMPTY_MAP is sent when the callback has no map, and UNSUPPORTED_MAP is always sent for the
     * two other key-map fields.
     */
    static class DeviceKeyMap {
        public final static String EMPTY_MAP = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        public final static String UNSUPPORTED_MAP = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";

        private final String mktdesp;
        private final String mktdesd;
        private final String dkpttdesp;
        private final String dkpttdesd;

        public DeviceKeyMap(String mktdesp, String mktdesd, String dkpttdesp, String dkpttdesd) {
            this.mktdesp = mktdesp;
            this.mktdesd = mktdesd;
            this.dkpttdesp = dkpttdesp;
            this.dkpttdesd = dkpttdesd;
        }

        public String getMktdesp() {
            return mktdesp;
        }

        public String getMktdesd() {
            return mktdesd;
        }

        public String getDkpttdesp() {
            return dkpttdesp;
        }

        public String getDkpttdesd() {
            return dkpttdesd;
        }
    }

    /**
     * The model is mapped to a keypad type: L100 and L400 use the custom virtual keypad, L3 a
     * physical keyboard, and L200 the other virtual type. Any other model gives
     * UNDEFINED_PINPAD_TYPE. Device information is queried on every call, and the static ppcomp
     * must already exist.
     */
    protected static PositivoPinpadTypes checkPinpadType() {
        PositivoPinpadTypes positivoPinpadTypes = PositivoPinpadTypes.UNDEFINED_PINPAD_TYPE;

        switch (ppcomp.getDeviceInfo().getHardwareModel()) {
            case "L100":
            case "L400":
                positivoPinpadTypes = PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD;
                break;
            case "L3":
                positivoPinpadTypes = PositivoPinpadTypes.PHYSICAL_KEYBOARD;
                break;
            case "L200":
                positivoPinpadTypes = PositivoPinpadTypes.BC_VIRTUAL_PINPAD;
                break;
            default:
                break;
        }

        Log.d("checkPinpadType", "pinpadType = " + positivoPinpadTypes);

        return positivoPinpadTypes;
    }

    private void ppFragmentShowPinpadFuncOnly() {
        pinpadCallback.ppFragmentShowPinpadFuncOnly();
    }

    /**
     * Verifica o retorno após o cliente pressionar uma tecla
     * -1 - tecla inválida
     * 0 - tecla válida
     * 1 - sem retorno do cliente ainda
     * @return status de retorno
     */
    private int ppFragmentGetKey() {
        return pinpadCallback.ppFragmentGetKey();
    }

    private void ppFragmentHidePinpad() {
        pinpadCallback.ppFragmentHidePinpad();
    }
}
