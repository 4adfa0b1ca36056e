/*
 * Turns the pinpad library's asynchronous callbacks into a start, poll and wait model for
 * PinPadDriverLib. A caller names a command with startFunc, triggers it on the device, then polls
 * with checkFunc or blocks in waitForFunc. Each completion callback stores a result tag, a
 * ReturnCodes status and a response buffer built with PPAbecsLib.formatRsp and buildRspBlocks.
 * Callbacks that call notify wake a thread waiting on this object. Key-map and KSN queries use
 * their own wait/notify handshakes, on keyMapLock and on this object. UI notifications drive
 * PPFragmentPositivo or PPMessageHandler according to the static pinpadType, and card data seen
 * along the way is kept in the gtk arrays until clearGtkData zeroes them.
 */
package br.com.jaldazo.sitef.android;

import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.util.Log;

import br.com.positivo.api.Device;
import br.com.positivo.api.IPinpadCallback;
import br.com.positivo.api.Prompt;
import br.com.positivo.api.ReturnCodes;
import br.com.positivo.api.pinpad.Pinpad;
import br.com.positivo.api.pinpad.Tables;
import br.com.positivo.api.pinpad.card.Card;
import br.com.positivo.api.pinpad.output.CheckEventOutput;
import br.com.positivo.api.pinpad.output.ConnectDeviceOutput;
import br.com.positivo.api.pinpad.output.EncryptDataOutput;
import br.com.positivo.api.pinpad.output.FinishChipOutput;
import br.com.positivo.api.pinpad.output.GenericCmdOutput;
import br.com.positivo.api.pinpad.output.GetCardOutput;
import br.com.positivo.api.pinpad.output.GetPINOutput;
import br.com.positivo.api.pinpad.output.GoOnChipOutput;
import br.com.positivo.api.pinpad.output.KeyMapOutput;
import br.com.positivo.api.pinpad.output.KsnDataOutput;
import br.com.positivo.api.pinpad.output.UpdateStatusOutput;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class IPinpadCallbackImpl implements IPinpadCallback {

  /**
   * Created lazily by getInstance. All collaborators are then wired into this one shared object
   * through the setters below.
   */
  private static IPinpadCallbackImpl singleton = null;
  private PPFragmentPositivo ppFragment;
  private PPAbecsLib ppAbecsLib;
  private PPMessageHandler ppMessageHandler;

  /**
   * The first call creates the instance and later calls return the same object. ppFragment,
   * ppAbecsLib, pinpad and ppMessageHandler start out null, so the matching setters must run
   * before any callback or helper uses them.
   */
  static IPinpadCallbackImpl getInstance() {
    IPinpadCallbackImpl m = singleton;
    if (m == null) {
      singleton = m = new IPinpadCallbackImpl();
    }
    return m;
  }

  private static final String LOGTAG = "PinPadDriverLib";
  /**
   * Upper bound of 120000 ms (two minutes) for waitForFunc and getKeyMap. Once it passes, they
   * abort the pending device command.
   */
  int DEFAULT_FUNC_TIMEOUT_IN_MS = 120000;

  /* Local interface com o Pinpad */
  private Pinpad pinpad;

  /* Info sobre o comando atualmente em execucao */
  private String requestedCmd  = null;
  /**
   * Tag written by the callback that completed: "CEX", "GCX", "GOX", "FCX", "EBX", "GPN", "RMC" or
   * "TLE". checkFunc compares it with requestedCmd.
   */
  private String resultCmd     = null;
  private byte [] resultOutput = null;
  /**
   * checkFunc reads null as "still running", so every completion path must set this, including
   * failures.
   */
  private ReturnCodes resultStatusCode = null;
  /**
   * Optional text shown before the masked PIN digits. When it is null, PinpadDialog.pinScreen
   * builds the whole screen from amount and digit count.
   */
  private String pinMessage;

  /**
   * Raw ASCII KSN from onKsnDataOutput. waitForKsnData consumes it and resets it to null.
   */
  private String ksnData;

  /**
   * Filled once by onKeyMap and then served from cache by getKeyMap. It is guarded by keyMapLock
   * rather than this object's monitor, so getKeyMap does not block command callbacks while it
   * waits.
   */
  private PPAbecsLib.DeviceKeyMap keyMap = null;
  private final Object keyMapLock = new Object();

  /**
   * Static, so it is shared by every instance. It is set only in setPpFragment and stays
   * UNDEFINED_PINPAD_TYPE until then; in that state the UI branches below fall through to their
   * generic path or to none.
   */
  private static PositivoPinpadTypes pinpadType = PositivoPinpadTypes.UNDEFINED_PINPAD_TYPE;

  void setPinMessage(String pinMessage) {
    this.pinMessage = pinMessage;
  }

  void setPPAbecsLib(PPAbecsLib ppAbecsLib) {
    this.ppAbecsLib = ppAbecsLib;
  }

  void setPinpad(Pinpad pinpad, PPMessageHandler ppMessageHandler) {
    this.pinpad = pinpad;
    this.ppMessageHandler = ppMessageHandler;
  }

  /**
   * Registers this object with the fragment and detects the pinpad type. Without this call,
   * PIN-screen callbacks have no fragment to draw on and no type to choose a branch by.
   */
  void setPpFragment(PPFragmentPositivo ppFragment) {
    this.ppFragment = ppFragment;
    ppFragment.setIPinpadCallbackImpl(this);
    pinpadType = PPAbecsLib.checkPinpadType();
  }

  /* Para garantir descarte de dados criticos da memoria */
  byte[] gtkPan = null;
  byte[] gtkTrack1 = null;
  byte[] gtkTrack2 = null;
  byte[] gtkTrack3 = null;

  /**
   * Zero-fills the array in place and returns null, so a caller can write field = destroy(field)
   * to wipe and drop the reference in one step. Null input is accepted and does nothing.
   */
  private byte[] destroy(byte[] b) {
    if (b != null) Arrays.fill(b, (byte)0);
    return null;
  }
  /* Converte um nibble Hexadecimal no inteiro correspondente. Retorna 15 em
   * caso de erro.
   */
  private int nibble(char c) {
    // Besides 0-9 and A-E, this accepts ':' to '>' as 10 to 14, the ASCII characters directly
    // after '9'. 'F', lowercase letters, the '?' pad and anything else fall to the default 15.
    switch(c) {
      case '0': return 0;
      case '1': return 1;
      case '2': return 2;
      case '3': return 3;
      case '4': return 4;
      case '5': return 5;
      case '6': return 6;
      case '7': return 7;
      case '8': return 8;
      case '9': return 9;
      case 'A':
      case ':':
        return 10;
      case 'B':
      case ';':
        return 11;
      case 'C':
      case '<':
        return 12;
      case 'D':
      case '=':
        return 13;
      case 'E':
      case '>':
        return 14;
      default:
        return 15;
    }
  }

  /* Converte uma trilha ASCII Hex para o formato binario */
  private byte[] trackToBin(String s) {
    // Rounds odd lengths up and pads the missing low nibble with '?', which becomes 15. Example:
    // "123" gives {0x12, 0x3F}, and "4A=" gives {0x4A, 0xDF}.
    byte[] b = new byte[(s.length()+1)/2];
    for (int i=0; i < s.length(); i+=2)
      b[i/2] = (byte)((nibble(s.charAt(i)) << 4)
                      | nibble(i+1 < s.length() ? s.charAt(i+1) : '?'));
    return b;
  }

  /**
   * Wipes and nulls all four gtk arrays. It is called at every startFunc, so captured card data
   * lives at most until the next command starts.
   */
  void clearGtkData() {
    gtkPan = destroy(gtkPan);
    gtkTrack1 = destroy(gtkTrack1);
    gtkTrack2 = destroy(gtkTrack2);
    gtkTrack3 = destroy(gtkTrack3);
  }

  /* ========================================================================
     Funcoes de PINPAD
     ======================================================================== */


  /**
   * Inicia o comando definido por cmd. Deve ser executado apenas um comando por
   * vez
   * @param cmd
   */
  public synchronized void startFunc(String cmd) {
    // Only one command can be tracked at a time. A new startFunc silently replaces whatever was
    // pending.
    Log.d(LOGTAG, "startFunc " + cmd);

    // Inicia
    this.requestedCmd = cmd;
    // If a callback from a previous command lands after this reset, its tag will not match
    // requestedCmd, and checkFunc then reports ST_INVCALL.
    this.resultCmd = null;
    this.resultStatusCode = null;
    this.resultOutput = null;
    clearGtkData();
  }
  /**
   * Verifica se o comando definido por cmd foi terminado
   * @param cmd
   * @return status
   */
  public synchronized PinPadDriverLib.CmdResult checkFunc(String cmd) {
    PinPadDriverLib.CmdResult res;
    // The result is delivered only when the caller asks about the same command it started. A null
    // status means the callback has not run yet, so PP_PROCESSING is returned and nothing is
    // cleared.
    if ( this.requestedCmd != null && this.requestedCmd.equals(cmd) ) {
      if ( this.resultStatusCode==null ) {
        res = new PinPadDriverLib.CmdResult(StCode.PP_PROCESSING);
      } else {
        StCode sc;
        // A finished result whose tag belongs to another command is reported as ST_INVCALL, along
        // with whatever output that callback produced.
        if ( !this.resultCmd.equals(cmd) ) {
          sc = StCode.ST_INVCALL;
        } else {
          sc = PPAbecsLib.returnCodesToStCode(this.resultStatusCode);
        }
        res = new PinPadDriverLib.CmdResult(sc,this.resultOutput);

        // Clearing here makes each result readable once. A second checkFunc for the same command
        // then takes the else branch, aborts the pinpad and returns ST_INVCALL.
        this.requestedCmd  = null;
        this.resultCmd     = null;
        this.resultStatusCode = null;
        this.resultOutput  = null;
      }
    } else {
      // Nenhum comando ou um comando diferente estah sendo aguardado
      this.pinpad.abort();
      res = new PinPadDriverLib.CmdResult(StCode.ST_INVCALL);
    }
    return res;
  }
  /**
   * Aguarda o termino da funcao definida por cmd
   * @param cmd
   * @return status
   */
  public synchronized PinPadDriverLib.CmdResult waitForFunc(String cmd) {
    Log.d(LOGTAG, "waitForFunc " + cmd + " " + this);
    PinPadDriverLib.CmdResult res;
    // The first check returns at once if the callback already ran before this call.
    res = checkFunc(cmd);
    if (res.getPpStatus() == StCode.PP_PROCESSING) {
      try {
          // wait releases this object's monitor, so the synchronized callbacks can run and store
          // their result. Interruption is ignored.
          wait(DEFAULT_FUNC_TIMEOUT_IN_MS);
      } catch (InterruptedException e) {
        // Nah
      }
      // Only one wait is made. Whatever ends it (notify, timeout or a wake with no result), this
      // second check decides, and a command still running is reported as ST_TIMEOUT and aborted.
      res = checkFunc(cmd);
      if (res.getPpStatus() == StCode.PP_PROCESSING) {
        res = new PinPadDriverLib.CmdResult(StCode.ST_TIMEOUT);
        this.pinpad.abort();
      }
    }
    Log.d(LOGTAG, "waitForFunc " + cmd + " terminou: " + res.getPpStatus());
    return res;
  }

  /**
   * On the first call, this asks the device for its key info and blocks on keyMapLock until
   * onKeyMap fills keyMap or the timeout passes. Later calls return the cached map without
   * touching the device.
   */
  public PPAbecsLib.DeviceKeyMap getKeyMap() {
    synchronized (keyMapLock) {
      if (this.keyMap == null) {
        // Funcao onKeyMap ainda nao foi executada.
        // Solicitar ao equipamento e aguardar.
        Log.d(LOGTAG, "Will wait for getKeyInfo().");
        this.pinpad.getKeyInfo(0);
        try {
          keyMapLock.wait(DEFAULT_FUNC_TIMEOUT_IN_MS);
        } catch (InterruptedException e) {
          // Not relevant
        }
        // If no map arrived in time, the request is aborted and null is returned. The next call
        // will ask the device again.
        if (this.keyMap == null) {
          /* Se ainda nao recebeu aborta o comando. */
          this.pinpad.abort();
        }
      }
      return keyMap;
    }
  }


  private byte[] hexStringToByteArray(String stringData)
  {
    // Each pair of hex digits becomes one byte, so "0A1F" gives {0x0A, 0x1F}. The input is
    // expected to have an even length, and a pair that is not hex makes parseShort throw
    // NumberFormatException.
    byte[] data = new byte[stringData.length() / 2];
    for (int idx=0, posSrc=0; posSrc < stringData.length(); posSrc+=2, idx++)
    {
      data[idx] = (byte) (Short.parseShort(stringData.substring(posSrc, posSrc + 2), 16) & 0xff);
    }
    return data;
  }


  /* ========================================================================
     Callbacks do PINPAD para terminacao de comandos
     ======================================================================== */

  public synchronized void onCheckEvent(CheckEventOutput output){
    // Event callback for "CEX". It builds a PP_EVENT block plus any incomplete magnetic tracks,
    // then wakes waitForFunc.
    Log.d(LOGTAG, "onCheckEvent " + output.getReturnCode());
    
    this.resultCmd        = "CEX";
    this.resultStatusCode = output.getReturnCode();
    if (this.resultStatusCode == ReturnCodes.OK) {
      List blocks = new ArrayList();
      String evento = null;
      String track1 = null;
      String track2 = null;
      String track3 = null;
      
      // The checks run in order and the first true flag wins. Any state none of them recognizes is
      // reported as "93".
      if (output.isOk())                 { evento = "00"; }
      else if (output.isClear())         { evento = "08"; }
      else if (output.isCancel())        { evento = "13"; }
      else if (output.isReadMagstripe()) { evento = "90"; track1=output.getTrack1Incomplete(); track2=output.getTrack2Incomplete(); track3=output.getTrack3Incomplete(); }
      else if (output.isRemovedIcc())    { evento = "91"; }
      else if (output.isInsertedIcc())   { evento = "92"; }
      else if (output.isDetectedCtls())  { evento = "94"; }
      else                               { evento = "93"; }
      
      blocks.add( PPAbecsLib.formatRsp(PpCode.PP_EVENT, evento) );
      if ( track1 != null ) {
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK1INC, track1) );
        // Track 1 is kept as text bytes, while tracks 2 and 3 are packed with trackToBin, the same
        // way onGetCardCompleted stores them.
        gtkTrack1 = track1.getBytes(StandardCharsets.ISO_8859_1);
      }
      if ( track2 != null ) {
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK2INC, track2) );
        gtkTrack2 = trackToBin(track2);
      }
      if ( track3 != null ) {
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK3INC, track3) );
        gtkTrack3 = trackToBin(track3);
      }
      this.resultOutput = PPAbecsLib.buildRspBlocks(blocks);
    }
    // Called even when the status is not OK, so the waiter sees the failure code at once.
    notify();
  }

  public void onKeyMap(List<KeyMapOutput> keymap) {
    Log.d(LOGTAG, "onKeyMap " + keymap.size());
    synchronized (keyMapLock) {
      // Only the first entry's return code is checked. On any other code keyMap stays null, and
      // the lock is still notified below.
      if (keymap.get(0).getReturnCode() == ReturnCodes.OK) {
        try {
          // Each string has one character per key index from 0 to 99, '1' where a key of that kind
          // exists and '0' elsewhere. Example: a 3DES PIN master key at index 3 sets mkPin[3] to
          // '1'.
          char [] mkPin   = new char[100];
          char [] mkData  = new char[mkPin.length];
          char [] dukptPin    = new char[mkPin.length];
          char [] dukptData   = new char[mkPin.length];

          for (int i=0; i<mkPin.length; i++) {
            mkPin[i] = mkData[i] = dukptPin[i] = dukptData[i] = '0';
          }
          // One entry can set flags in several maps. An index of 100 or more throws
          // ArrayIndexOutOfBoundsException, which the catch below turns into EXECERR.
          for (KeyMapOutput k : keymap) {
            if      (k.isMK_3DES_PIN())    { mkPin[k.getKeyIndex()] = '1'; }
            if      (k.isMK_3DES_DATA())   { mkData[k.getKeyIndex()] = '1'; }
            if      (k.isDUKPT_3DES_PIN()) { dukptPin[k.getKeyIndex()] = '1'; }
            if      (k.isDUKPT_3DES_DATA()){ dukptData[k.getKeyIndex()] = '1'; }
          }
          keyMap = new PPAbecsLib.DeviceKeyMap(new String(mkPin),
              new String(mkData),
              new String(dukptPin),
              new String(dukptData) );

        } catch (Throwable ex) {
          CliSiTefI.logStackTrace(ex);
          // On failure the status is recorded but keyMap stays null, so getKeyMap returns null.
          this.resultStatusCode = ReturnCodes.EXECERR;
        }
      }
      // Notifies on every outcome, so getKeyMap stops waiting as soon as the device answers, even
      // with an error.
      keyMapLock.notify();
    }
  }

  /**
   * Only logs. No command result is recorded here.
   */
  public void onGenericCmd(GenericCmdOutput output) {
    Log.d(LOGTAG, "onGenericCmd " + output.toString());
  }

  /**
   * Should be called before requesting a KSN, so waitForKsnData cannot return a value left over
   * from an earlier request.
   */
  synchronized void clearKsnData() {
    ksnData = null;
  }

  synchronized byte[] waitForKsnData() {
    // Waits at most 10 s for onKsnDataOutput. If the data arrived first, no wait is made.
    if (ksnData == null) {
      try {
        wait(10000);
      } catch (InterruptedException exception) {
        // Nao importa.
      }
    }

    byte ksn[] = null;
    // A missing or empty string yields null instead of an empty array.
    if (ksnData != null && !ksnData.isEmpty()) {
      ksn = PinPadCtrl.AscToBcd(ksnData);
    }
    // Reset after reading, so each KSN is handed out only once.
    ksnData = null;

    return ksn;
  }

  public synchronized void onKsnDataOutput(KsnDataOutput output) {
    Log.d(LOGTAG, "onKsnDataOutput " + output.toString());
    ksnData = output.getData();
    notify();
  }

  /**
   * Completion of "GCX". It encodes the card read as response blocks. Any exception while building
   * them turns the status into EXECERR and leaves resultOutput null.
   */
  public synchronized void onGetCardCompleted(GetCardOutput output) {
    Log.d(LOGTAG, "onGetCardCompleted " + output.getReturnCode());
    this.resultCmd        = "GCX";
    this.resultStatusCode = output.getReturnCode();
    
    if (this.resultStatusCode == ReturnCodes.OK) {
      try {
        List blocks = new ArrayList();
        Card card = output.getCard();
        
        String cardtype = "99";
        // Magstripe maps to "00", chip to "03", contactless MSD to "05" and contactless EMV to
        // "06". Any other type keeps "99", and later blocks depend on this code.
        switch( card.getType() ) {
        case MAGSTRIPE: cardtype="00"; break;
        case ICC:       cardtype="03"; break;
        case CTLS_MSD:  cardtype="05"; break;
        case CTLS_EMV:  cardtype="06"; break;
        default: break;
        }
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_CARDTYPE,cardtype) );
        // The chip status is written as a one-digit field.
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_ICCSTAT, output.getIccStat(), 1) );
        
        String aids = output.getAcqIndexList();
        if ( aids != null ) {
          StringBuilder aidsTab = new StringBuilder();
          String cardAppType = String.format(Locale.ENGLISH,"%02d", output.getCardAppType() );
          // The list is read in 4-character groups, and each group gets the two-digit app type
          // appended. Example: "00010002" with app type 3 gives "000103000203". A length that is
          // not a multiple of 4 makes substring throw.
          for(int i=0; i < aids.length(); i += 4 ) {
            aidsTab.append( aids.substring(i,i+4) + cardAppType );
          }
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_AIDTABINFO, aidsTab.toString()) );
        }
        
        String pan = card.getPan();
        if ( pan != null ) {
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_PAN,pan) );
          // The PAN is also kept packed, so clearGtkData can wipe it later.
          gtkPan = trackToBin(pan);
        }
        
        String label = card.getLabel();
        if ( label != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_LABEL,label) );
        
        int panseqno = card.getPanSeqNo();
        // The PAN sequence number is sent only for chip and contactless EMV cards, as two digits.
        if ( cardtype.equals("03") || cardtype.equals("06") ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_PANSEQNO, panseqno, 2) );
        
        String trk = card.getTrack1();
        if ( trk != null ){
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK1INC,trk) );
          gtkTrack1 = trk.getBytes(StandardCharsets.ISO_8859_1);
        }

        trk = card.getTrack2();
        if ( trk != null ) {
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK2INC,trk) );
          gtkTrack2 = trackToBin(trk);
        }
        trk = card.getTrack3();
        if ( trk != null ) {
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_TRK3INC,trk) );
          gtkTrack3 = trackToBin(trk);
        }
        
        String chname = card.getCardHolderName();
        if ( chname != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_CHNAME,chname) );
        
        int isscntry = card.getIssuerCountryCode();
        // The issuer country code is sent as three digits for every type except magstripe.
        if ( !cardtype.equals("00") ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_ISSCNTRY,isscntry, 3) );
        
        
        Date expdate = card.getCardExpirationDate();
        if ( expdate != null ) {
          // The expiry date is written as two-digit year, month and day in that order.
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
          blocks.add( PPAbecsLib.formatRsp(PpCode.PP_CARDEXP,sdf.format(expdate)) );
        }
        
        String emv = output.getEMVData();
        // EMV data comes as hex text and is sent as binary.
        if (emv != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_EMVDATA,hexStringToByteArray(emv)) );
        
        // The device type is sent only for the two contactless types.
        if ( cardtype.equals("05") || cardtype.equals("06") ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_DEVTYPE, output.getDevType(), 2) );
        
        this.resultOutput = PPAbecsLib.buildRspBlocks(blocks);
      } catch (Throwable t) {
        CliSiTefI.logStackTrace(t);
        resultStatusCode = ReturnCodes.EXECERR;
      }
    }
  }

  public synchronized void onGoOnChipCompleted(GoOnChipOutput output) {
    Log.d(LOGTAG, "onGoOnChipCompleted " + output.getReturnCode());
    this.resultCmd        = "GOX";
    this.resultStatusCode = output.getReturnCode();
    
    if (this.resultStatusCode == ReturnCodes.OK) {
      try {   
        GoOnChipOutput.AnalysisDecision decision = output.getDecision();
        List blocks = new ArrayList();
        String EMDecision = "";
        String sigFlag = "";
        String pinFlag = "";
        String MobCVM = "";
        String goxres = null;
        
        // Offline approval maps to "0", denial to "1" and online approval required to "2". Any
        // other decision throws, and the catch below turns that into EXECERR.
        if ( decision.equals(GoOnChipOutput.AnalysisDecision.APPROVED_OFFLINE) ) EMDecision = "0";
        else if ( decision.equals(GoOnChipOutput.AnalysisDecision.DENIED) ) EMDecision = "1";
        else if ( decision.equals(GoOnChipOutput.AnalysisDecision.ONLINE_APROVAL_REQUIRED) ) EMDecision = "2";
        else throw new RuntimeException("Erro interno (valor de decision inválido: " + decision +")");

        if ( output.isPaperSignature() ) sigFlag = "1";
        else sigFlag = "0";

        if (output.isOfflinePin() )  pinFlag = "1";
        else pinFlag = "0";
        // Capture for online verification overrides the offline-PIN flag, so pinFlag ends as "2"
        // even when both flags are set.
        if ( output.isPinCapturedForOnlineVerification() ) pinFlag = "2";
                
        if ( output.isMobCvm() )  MobCVM = "1";
        else MobCVM = "0";

        // Six characters: decision, signature, PIN, mobile CVM and "00". Example: offline approval
        // with no signature, offline PIN and no mobile CVM gives "001000".
        goxres = EMDecision+sigFlag+pinFlag+MobCVM+"00";        
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_GOXRES, goxres) );
        
        if (output.getPinBlock() != null) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_PINBLK, hexStringToByteArray(output.getPinBlock())) );
        if (output.getKeySerialNumber() != null) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_KSN, hexStringToByteArray(output.getKeySerialNumber())) );
        
        String emv = output.getEMVData();
        if (emv != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_EMVDATA, hexStringToByteArray(emv)) );
        
        this.resultOutput = PPAbecsLib.buildRspBlocks(blocks);
      } catch (Throwable t) {
        CliSiTefI.logStackTrace(t);
        this.resultStatusCode = ReturnCodes.EXECERR;
      }
    }

    // The fragment is hidden for the two types that drew it, on success or failure.
    if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD || pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
      ppFragment.hidePinpad();
    }
  }

  public synchronized void onFinishChipCompleted(FinishChipOutput output){
    Log.d(LOGTAG, "onFinishChipCompleted " + output.getReturnCode());
    this.resultCmd        = "FCX";
    this.resultStatusCode = output.getReturnCode();
    
    if (this.resultStatusCode == ReturnCodes.OK) {
      try {   
        List blocks = new ArrayList();
        // "000" when the EMV result was processed, otherwise "100". EMV data and issuer script
        // results follow only when present.
        blocks.add( PPAbecsLib.formatRsp(PpCode.PP_FCXRES, (output.isProcessEMVResult() ? "0" :"1") +"00" ));
        String emv = output.getEMVData();
        if (emv != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_EMVDATA, hexStringToByteArray(emv)) );
        String is = output.getIssuerScriptsResult();
        if (is != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_ISRESULTS, hexStringToByteArray(is)) );
        
        this.resultOutput = PPAbecsLib.buildRspBlocks(blocks);
      } catch (Throwable t) {
        CliSiTefI.logStackTrace(t);
        this.resultStatusCode = ReturnCodes.EXECERR;
      }
    }
  }

  public synchronized void onEncryptDataCompleted(EncryptDataOutput output){
    Log.d(LOGTAG, "onEncryptDataCompleted " + output.getReturnCode());
    this.resultCmd        = "EBX";
    this.resultStatusCode = output.getReturnCode();
    
    if (this.resultStatusCode == ReturnCodes.OK) {
      List blocks = new ArrayList();
      // The output data is always decoded from hex, so it is expected to be non-null here. The KSN
      // block is optional.
      blocks.add( PPAbecsLib.formatRsp(PpCode.PP_DATAOUT, hexStringToByteArray(output.getDataOut())) );
      String ksn = output.getKeySerialNumber();
      if ( ksn != null ) blocks.add( PPAbecsLib.formatRsp(PpCode.PP_KSN, hexStringToByteArray(ksn) ) );
      
      this.resultOutput = PPAbecsLib.buildRspBlocks(blocks);
    }
    
    notify();
  }

  public synchronized void onGetPINCompleted(GetPINOutput output){
    Log.d(LOGTAG, "onGetPINCompleted " + output.getReturnCode());
    String ksn;
    this.resultCmd        =  "GPN";
    ReturnCodes rc        =  output.getReturnCode();
    List resoutlst    =  new ArrayList();
    this.resultStatusCode =  rc;
    
    // Em caso de sucesso retorna o pinblock e o ksn (zeros se vier vazio).
    if (rc == ReturnCodes.OK) {
      // The PIN block goes in as the bytes of its string, not hex-decoded. Both entries are raw
      // byte arrays passed straight to buildRspBlocks. When the status is not OK, resultOutput
      // stays null.
      resoutlst.add(output.getPinBlock().getBytes());
      ksn = output.getKeySerialNumber();
      if(ksn == null || ksn.length() == 0) {
        Log.d(LOGTAG, "onGetPINCompleted KSN is empty");
        // A missing KSN is replaced by twenty '0' characters, so the response always has two
        // blocks.
        ksn = "00000000000000000000";
      }
      resoutlst.add(ksn.getBytes());
      this.resultOutput = PPAbecsLib.buildRspBlocks(resoutlst);
    }

    if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD || pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
      ppFragment.hidePinpad();
    }

    notify();
  }

  /**
   * This and the following status callbacks only log. None of them records a command result.
   */
  public synchronized void onClearTablesCompleted(ReturnCodes rc){
    Log.d(LOGTAG, "onClearTablesCompleted " + rc);
  }

  public synchronized void onDeviceStatusChanged(Device.DeviceStatus deviceStatus){
    Log.d(LOGTAG, "onDeviceStatusChanged " + deviceStatus);
  }

  public synchronized void onConnectDeviceCompleted(ConnectDeviceOutput deviceStatus) {
    Log.d(LOGTAG, "onConnectDeviceCompleted " + deviceStatus);
  }

  public synchronized void onDisconnectDeviceCompleted(ReturnCodes deviceStatus) {
    Log.d(LOGTAG, "onDisconnectDeviceCompleted " + deviceStatus);
  }

  public synchronized void onUpdateStatusChanged(UpdateStatusOutput updateStatus) {
    Log.d(LOGTAG, "onUpdateStatusChanged " + updateStatus);
  }
  public synchronized void onUiPrompt(Prompt prompt){
    Log.d(LOGTAG, "onUiPrompt [prompt:" + prompt.getPrompt() +
                  " #options:" +prompt.getOptions().size() +
                  " timeout:" + prompt.getTimeoutSeconds() + "s" +
                  " isDialog:" + prompt.isDialog() + "]");

    // The timeout is converted from seconds to milliseconds. The chosen index goes back to the
    // library.
    int res = ppAbecsLib.execAidMenu(prompt.getPrompt(), (String[]) prompt.getOptions().toArray(new String[0]), prompt.getTimeoutSeconds()*1000);
    Log.d(LOGTAG, "onUiPrompt result:" + res);
    
    // A negative result sends no selection.
    if (res >= 0 ) {
      prompt.getPromptCallback().onSetSelectedOptionPrompt(res);
    }
  }

  /**
   * Set after a PIN error or message is shown on the custom virtual pinpad. The next notification
   * then sleeps 3 s so the text stays readable, then clears the flag.
   */
  private boolean waitToDisplayMsg = false;

  /**
   * Every non-empty message is logged to the cardholder log before the id is acted on. Ids not
   * handled by the switch are only logged.
   */
  public synchronized void onUiNotify(int n, String s) {
    Log.d(LOGTAG, "onUiNotify id:" + n + " s:[" + s + "] waitToDisplayMsg [" + waitToDisplayMsg + "]");

    if (s != null && !s.isEmpty()) ppMessageHandler.logCardholderMessage(new SpannableString(s));
    // The sleep runs while this object's monitor is held, so checkFunc and the other synchronized
    // callbacks wait those 3 s too.
    if (waitToDisplayMsg) {
      //wait to display invalid pin message.
      SystemClock.sleep(3000);
      waitToDisplayMsg = false;
      ppFragment.setSleepBeforeDismiss(false);
    }

    switch (n) {
      case 0:
      case 1:
      case 10:
        // Ids 0, 1 and 10 just forward the text to the message handler.
        ppMessageHandler.handleNotifyMessage(s);
        break;
      // Start of PIN entry. Besides the prompt, only the physical-keyboard and custom-virtual
      // types also draw the fragment; other types get the message-handler text alone.
      case 7:
        // Inicio da captura da senha
        Log.d("!!!RPLDBG!!!", "START_PIN pinpadType = [" + pinpadType + "]");
        ppMessageHandler.handleNotifyMessage("DIGITE A SENHA");
        if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
          ppFragment.showPinpadDisplayOnly();
          if (this.pinMessage != null) {
            ppFragment.showText(this.pinMessage);
          }
          else {
            ppFragment.showText("");
          }
        }
        else if (pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD){
          ppFragment.showPinpadNumericOnly();
          if (this.pinMessage != null) {
            ppFragment.showText(this.pinMessage);
          }
          else {
            ppFragment.showText("");
          }
        }
        break;
      // Wrong PIN. The physical-keyboard type shows the text and sleeps at once. The custom
      // virtual pinpad defers the pause to the next notification through waitToDisplayMsg. Any
      // other type uses ppAbecsLib.showMessage for 3000 ms.
      case 5:
      case 6:
        // Senha incorreta
        String messageText = "SENHA INVALIDA.\n" + s;
        if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
          ppFragment.showText(messageText, Layout.Alignment.ALIGN_CENTER);
          ppFragment.showPinpadDisplayOnly();
          SystemClock.sleep(3000);
        }
        else if (pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
          waitToDisplayMsg = true;
          ppFragment.showText(messageText, Layout.Alignment.ALIGN_CENTER);
          ppFragment.showPinpadNumericOnly();
        }
        else {
          ppAbecsLib.showMessage(messageText, 3000);
        }
        break;
      // Generic message. The custom virtual pinpad also asks the fragment to pause before
      // dismissing. With an undefined type, nothing is shown beyond the log.
      case 8:
        if (pinpadType == PositivoPinpadTypes.BC_VIRTUAL_PINPAD) {
          ppAbecsLib.showMessage(s, 3000);
        }
        else if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
          ppFragment.showText(s, Layout.Alignment.ALIGN_CENTER);
          ppFragment.showPinpadDisplayOnly();
          SystemClock.sleep(3000);
        }
        else if (pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
          waitToDisplayMsg = true;
          ppFragment.showText(s, Layout.Alignment.ALIGN_CENTER);
          ppFragment.showPinpadNumericOnly();
          ppFragment.setSleepBeforeDismiss(true);
        }
        break;
      // Marks "RMC" as finished with OK and an empty response block list, without calling notify.
      case 9:
        this.resultCmd = "RMC";
        this.resultStatusCode = ReturnCodes.OK;
        this.resultOutput = PPAbecsLib.buildRspBlocks(new ArrayList());
        break;
    }
  }

  /**
   * Called for each change in the entered digit count. It redraws the masked PIN on the fragment
   * for the two types that use it, after any deferred 3 s pause.
   */
  public synchronized void onUiNotifyPINEntry(int n, String s, long amount,
                                              int digits) {
    Log.d(LOGTAG, "onUiNotifyPINEntry id:" + n + " s:[" + s + "] amount:" + amount + " num:" + digits + "waitToDisplayMsg = [" + waitToDisplayMsg + "]");
    if (waitToDisplayMsg) {
      //wait to display invalid pin message.
      SystemClock.sleep(3000);
      waitToDisplayMsg = false;
      ppFragment.setSleepBeforeDismiss(false);
    }
    if (pinpadType == PositivoPinpadTypes.PHYSICAL_KEYBOARD) {
      ppFragment.showPinpadDisplayOnly();
      if (this.pinMessage != null) {
        ppFragment.showText(this.pinMessage + PinpadDialog.maskedPin(digits));
      }
      else {
        ppFragment.showText(PinpadDialog.pinScreen(amount, digits));
      }
    }
    else if (pinpadType == PositivoPinpadTypes.CUSTOM_VIRTUAL_PINPAD) {
      ppFragment.showPinpadNumericOnly();
      if (this.pinMessage != null) {
        ppFragment.showText(this.pinMessage + PinpadDialog.maskedPin(digits));
      }
      else {
        ppFragment.showText(PinpadDialog.pinScreen(amount, digits));
      }
    }

    // Shows the prompt again when the digit count is back to 0 in notification 4.
    if(n == 4) {
      if(digits == 0) {
        ppMessageHandler.handleNotifyMessage("DIGITE A SENHA");
      }
    }

  }

  /**
   * Drops a pending deferred pause. It is not synchronized, unlike the callbacks that read the
   * flag.
   */
  public void cancelWaitToDisplayMsg() {
    waitToDisplayMsg = false;
  }
  /**
   * Returns no tables, so this object never supplies table data to the library.
   */
  public Tables onGetTables(){
    Log.d(LOGTAG, "onGetTables");
    return null;
  }

  /**
   * Completion of "TLE". The result carries no output, only the status, and waitForFunc is woken.
   */
  public synchronized void onTablesLoaded(ReturnCodes rc){
    Log.d(LOGTAG, "onTablesLoaded " + rc + " " + this);
    this.resultCmd        = "TLE";
    this.resultStatusCode = rc;

    notify();
  }

  @Override
  public void onTurnOnLeds(boolean led1, boolean led2, boolean led3, boolean led4) {
    Log.d("!!!RPLDBG!!!", "calling onTurnOnLeds...");
  }

  // Methods to access the ppFragment.
  public void ppFragmentShowPinpadFuncOnly() {
    // These delegating helpers forward straight to ppFragment, so setPpFragment must have run
    // before they are called.
    ppFragment.showPinpadNumericOnly();
  }

  public int ppFragmentGetKey() {
    return ppFragment.getKey();
  }

  public void ppFragmentHidePinpad() {
    ppFragment.hidePinpad();
  }

  public void ppFragmentShowText(String message) {
    ppFragment.showText(message);
  }

}
