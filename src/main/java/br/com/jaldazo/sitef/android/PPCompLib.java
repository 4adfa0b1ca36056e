package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

import br.com.gertec.ppcomp.PPComp;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;

/**
 * Adapter over PPComp that returns 0 on success or the PPCompException error code. Output buffers
 * are cleared before the call, so they stay empty when an error is returned.
 */
class PPCompLib implements IPPCompLib {
  private static final String LOGTAG = "PPCompLibGertec";

  /**
   * Static, so every instance shares one PPComp. It is created once from the application context
   * rather than from the Activity.
   */
  private static PPComp ppcomp;

  private final PPFragmentGpos700 ppFragment;
  private final PPMessageHandler ppMessageHandler;

  public PPCompLib(final Activity activity, final PPMessageHandler ppMessageHandler,
                   final boolean simpleTypedPIN){
    // Checked first so that nothing is created without an Activity.
    if (activity == null) {
      throw new NullPointerException("CliSiTef/PPCompLib: no Activity set (application must " +
          "call CliSiTef/CliSiTefI.setActivity()).");
    }

    this.ppMessageHandler = ppMessageHandler;
    try{
      if(ppcomp == null){
        ppcomp = new PPComp(activity.getApplicationContext());
      }
      ppFragment = PPFragmentGpos700.newInstance(activity, ppcomp, ppMessageHandler,
          simpleTypedPIN);
      setCtlsKernelVersions();
    }
    catch(PPCompException e){
      CliSiTefI.logStackTrace(e);
      // Wrapped in an Error, so handlers that catch only Exception will not catch a failed
      // construction.
      throw new Error(e.getMessage());
    }
  }

  /**
   * Each version sits in an 18-character slot: a two-digit length, then the text. For example, if
   * characters 2-3 are "05", Visa is characters 4-8; AMEX's length is at 20-21. Dual skips one
   * slot and starts at 110.
   */
  private void setCtlsKernelVersions() {
    String dualVersion = "";          // Versão kernel Dual
    String emvVersion = "";           // Versão kernel EMV
    String amexVersion = "";          // Versão kernel AMEX
    String interacOrCvmVersion = "";  // Versão kernel Interac ou CVM
    String jcbVersion = "";           // Versão kernel JCB
    String mastercardVersion = "";    // Versão kernel MasterCard
    String visaVersion = "";          // Versão kernel VISA

    // A short or malformed reply throws here. Versions parsed before the failure keep their
    // values, the rest stay empty, and all of them are still reported below.
    try {
      String ctlsVersions = ppcomp.PP_GetCtlsVersion();

      // Cada versão é precedida pelo seu tamanho em 2 dígitos.

      // Visa
      visaVersion = ctlsVersions.substring(4, 4 + Integer.parseInt(ctlsVersions.substring(2, 4)));

      // AMEX
      amexVersion = ctlsVersions.substring(22, 22 + Integer.parseInt(ctlsVersions.substring(20, 22)));

      // Mastercard
      mastercardVersion = ctlsVersions.substring(40, 40 + Integer.parseInt(ctlsVersions.substring(38, 40)));

      // Interac
      interacOrCvmVersion = ctlsVersions.substring(58, 58 + Integer.parseInt(ctlsVersions.substring(56, 58)));

      // JCB
      jcbVersion = ctlsVersions.substring(76, 76 + Integer.parseInt(ctlsVersions.substring(74, 76)));

      // Dual
      dualVersion = ctlsVersions.substring(112, 112 + Integer.parseInt(ctlsVersions.substring(110, 112)));

    } catch (Throwable t) {
      t.printStackTrace();
      CliSiTefI.logStackTrace("SCKV", t);
    }

    // A separate try, so a failure while reporting never escapes the constructor.
    try {
      CliSiTefI.getInstance().setAndroidEmvKernelVersions(emvVersion, visaVersion,
          mastercardVersion, amexVersion, interacOrCvmVersion, jcbVersion, dualVersion);
    } catch (Throwable t) {
      t.printStackTrace();
      CliSiTefI.logStackTrace("SCKV", t);
    }
  }

  @Override
  public int PP_Open() {
    int retorno = 0;

    try {
      ppcomp.PP_Open();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_Close(String params) {
    int retorno = 0;

    try {
      // Pads params with spaces to at least 32 characters; longer input is passed unchanged.
      ppcomp.PP_Close(String.format("%-32s", params));
      ppFragment.hidePinpad();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_Abort() {
    int retorno = 0;

    try {
      // Hidden before aborting, so the keypad goes away even if PP_Abort throws.
      ppFragment.hidePinpad();
      ppcomp.PP_Abort();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GetInfo(String infoType, StringBuffer output) {
    int retorno = 0;
    String pinpadInfo;

    output.setLength(0);
    try {
      pinpadInfo = ppcomp.PP_GetInfo(infoType);

      // Repete a leitura quando a resposta não identifica o fabricante.
      if(infoType.contains("00") && ! pinpadInfo.contains("GERTEC")) {
        try {
          Thread.sleep(700);
        } catch (InterruptedException e) {
          Log.e("PPCompLib", "PP_GetInfo sleep exception");
        }
        pinpadInfo = ppcomp.PP_GetInfo(infoType);
      }

      // Informa versões de kernel MasterCard, Amex e JCB.
      if (infoType.equals("03")) {
        boolean substGetInfo = false;
        try {
          String ctlsInfo = ppcomp.PP_GetCtlsVersion();

          // Dots are removed so the version fits the four-character field, e.g. "3.1.1" becomes
          // "311".
          String ctlsMCK = ctlsInfo.substring(40, 40 + Integer.parseInt(ctlsInfo.substring(38, 40))).replaceAll("[.]", "");
          String ctlsAxK = ctlsInfo.substring(22, 22 + Integer.parseInt(ctlsInfo.substring(20, 22)));
          String ctlsJcK = ctlsInfo.substring(76, 76 + Integer.parseInt(ctlsInfo.substring(74, 76)));

          // The kernel fields occupy characters 10-13, 14-16 and 17-19. A reply shorter than 20
          // characters throws and is returned unchanged.
          String getInfoMCK = pinpadInfo.substring(10, 14).trim();
          String getInfoAxK = pinpadInfo.substring(14, 17).trim();
          String getInfoJcK = pinpadInfo.substring(17, 20).trim();

          // Campos vazios no GetInfo são completados com as versões do kernel ctls.
          if(getInfoMCK.isEmpty()) {
            getInfoMCK = ctlsMCK;
            substGetInfo = true;
          }

          if(getInfoAxK.isEmpty()) {
            getInfoAxK = ctlsAxK;
            substGetInfo = true;
          }

          if(getInfoJcK.isEmpty()) {
            getInfoJcK = ctlsJcK;
            substGetInfo = true;
          }

          // Each field is padded or cut to 4, 3 and 3 characters, so everything from character 20
          // onward keeps its position.
          pinpadInfo = pinpadInfo.substring(0, 10) + String.format("%-4.4s%-3.3s%-3.3s", getInfoMCK, getInfoAxK, getInfoJcK) + pinpadInfo.substring(20);

          if(substGetInfo) {
            CliSiTefI.trace("jGIN", "Versoes de kernel ctls introduzidas no GetInfo.");
          }
        } catch (Throwable e) {
          CliSiTefI.logStackTrace("jGIN", e);
          CliSiTefI.trace("jGIN", "Erro ao obter versoes de kernel ctls.");
        }
      }

      output.append(pinpadInfo);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_Display(String message) {
    int retorno = 0;

    try {
      ppcomp.PP_Display(message);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_DisplayEx(String message) {
    int retorno = 0;

    try {
      ppcomp.PP_DisplayEx(message);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_StartGetKey() {
    int retorno = 0;

    try {
      ppcomp.PP_StartGetKey();
      // The keypad is shown only after the start succeeds.
      ppFragment.showPinpadNumericOnly();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GetKey() {
    int retorno;

    try {
      retorno = ppcomp.PP_GetKey();
      ppFragment.hidePinpad();
    } catch (PPCompProcessingException e) {
      retorno = e.getErrorCode();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
      ppFragment.hidePinpad();
    }

    return retorno;
  }

  @Override
  public int PP_StartGetPIN(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_StartGetPIN(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GetPIN(StringBuffer output, StringBuffer sbNotifyMsg) {
    int retorno = 0;

    output.setLength(0);
    sbNotifyMsg.setLength(0);

    try {
      output.append(ppcomp.PP_GetPIN());
      ppFragment.hidePinpad();
    } catch (PPCompNotifyException e) {
      sbNotifyMsg.append(e.getMsgNotify());
      retorno = e.getErrorCode();
    } catch (PPCompProcessingException e) {
      retorno = e.getErrorCode();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
      ppFragment.hidePinpad();
    }

    return retorno;
  }

  @Override
  public int PP_StartCheckEvent(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_StartCheckEvent(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_CheckEvent(StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_CheckEvent());
      ppFragment.hidePinpad();
    } catch (PPCompProcessingException e) {
      retorno = e.getErrorCode();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
      ppFragment.hidePinpad();
    }

    return retorno;
  }

  @Override
  public int PP_StartRemoveCard(String message) {
    int retorno = 0;

    try {
      ppcomp.PP_StartRemoveCard(message);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_RemoveCard(StringBuffer sbNotifyMsg) {
    int retorno = 0;

    sbNotifyMsg.setLength(0);

    try {
      ppcomp.PP_RemoveCard();
    } catch (PPCompNotifyException e) {
      sbNotifyMsg.append(e.getMsgNotify());
      retorno = e.getErrorCode();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  // Componentes do método startGcrGoc() / gcrGoc()
  private volatile boolean GcrGocStartThread = true;  // true: a próxima chamada de gcrGoc() inicia a thread de leitura;
                                             // false: leitura em andamento (startGcrGoc() chama PP_Abort())
  private volatile String GcrGocOutput;      // Saída do método PP_GetCard() ou PP_GoOnChip()
  /** Number of the read started last; a reader thread of an earlier read leaves the fields alone. */
  private int GcrGocRead;
  /**
   * Shared between the caller and the reader thread. The thread sets 0 or an error code; gcrGoc
   * resets it to 10 once a result has been returned.
   */
  private volatile int GcrGocStatus = 10;             // Status da leitura
                                             // 1 em andamento
                                             // 0 para sucesso
                                             // 10 sem leitura; demais valores para erro

  /**
   * Permite iniciar uma leitura do cartão mesmo estando
   * em andamento uma leitura anterior ou uma operação ICC.
   *
   * @param msg0  entrada de PP_StartGetCard/PP_StartGoOnChip; null retoma a leitura (PP_ResumeGetCard)
   * @param msg1  segundo parâmetro de PP_StartGoOnChip; null indica PP_StartGetCard
   * @param msg2  terceiro parâmetro de PP_StartGoOnChip
   */
  private int startGcrGoc(final String msg0, final String msg1, final String msg2) {
    int error = 0;

    // Interrompe a leitura anterior se ainda estiver em andamento
    if (! GcrGocStartThread) {
      GcrGocStartThread = true;
      try {
        ppcomp.PP_Abort();
      } catch (PPCompException e) {
        // Ignora interrupção da operação em andamento
      }
    }

    // Inicializa chamada para a thread
    synchronized (this) {
      GcrGocRead++;
      GcrGocOutput = null;
      // Status 1 makes gcrGoc report "in progress" until the thread stores a result.
      GcrGocStatus = 1;
    }

    try {
      // Sem parâmetros, retoma a leitura do cartão
      if (msg0 == null) {
        ppcomp.PP_ResumeGetCard();
      } else {
        // Leitura do cartão ou operação ICC
        if (msg1 == null) {
          ppcomp.PP_StartGetCard(msg0);
        } else {
          ppcomp.PP_StartGoOnChip(msg0, msg1, msg2);
        }
      }
    } catch (PPCompException e) {
      error = e.getErrorCode();
    }

    return error;
  }

  /**
   * Método que faz a leitura do cartão ou operações ICC (GetCard/GoOnChip)
   * em thread isolada. Obedece ao fluxo típico de operações de leitura do cartão
   * ou operações ICC, porém com a possibilidade de inicialização mesmo quando há
   * outra operação em andamento.
   *
   * @param output   ppcomp.GetCard()/GoOnChip()
   * @param nextMsg  não utilizado
   * @param isGetCard = true se a operação é GetCard
   */
  private int gcrGoc(final StringBuffer output, final StringBuffer nextMsg, final boolean isGetCard) {
    int error;

    // Se não há leitura em andamento, inicia a thread de leitura.
    if (GcrGocStartThread) {
      GcrGocStartThread = false;
      final int read = GcrGocRead;

      // Cria nova thread com a chamada de novo PP_GetCard ou Go_OnChip
      new Thread(new Runnable() {
        @Override
        public void run() {
          String goc;

          try {
            // Exceções esperadas durante interrupção da leitura (PP_Abort()).
            if (isGetCard) {
              goc = ppcomp.PP_GetCard();

            } else {
              goc = ppcomp.PP_GoOnChip();
            }

            synchronized (PPCompLib.this) {
              if (read != GcrGocRead) return;
              GcrGocOutput = goc;
              GcrGocStatus = 0;
            }

            ppFragment.hidePinpad();

          } catch (PPCompNotifyException e) {
            // Status stays 1 and the flag is set, so the next poll starts a new thread that calls
            // the read again.
            synchronized (PPCompLib.this) {
              if (read != GcrGocRead) return;
              GcrGocStartThread = true;
            }
            ppMessageHandler.handleNotifyMessage(e.getMsgNotify());

          } catch (PPCompProcessingException e) {
            // Simplesmente não faz nada, a thread deve ser interrompida.
            // Será preciso reiniciá-la.
            synchronized (PPCompLib.this) {
              if (read == GcrGocRead) GcrGocStartThread = true;
            }

          } catch (PPCompException e) {
            // Termina por erro e esconde o teclado.
            Log.e(LOGTAG, "PP_GetCard/GoOnChip exception: " + e);
            synchronized (PPCompLib.this) {
              if (read != GcrGocRead) return;
              GcrGocStatus = e.getErrorCode();
            }
            ppFragment.hidePinpad();
          }
        }
      }).start();
    }

    // Executa lógica de leitura após iniciar/reiniciar a leitura.
    // Read once: the reader thread may set it between two reads.
    error = GcrGocStatus;
    if (error == 0) {                     // PP_GetCard teve sucesso
      output.setLength(0);
      output.append(GcrGocOutput);
    }

    // A final result is returned exactly once. After that the status is 10, so polling again
    // without a new start returns 10.
    if (error != 1) {                     // Leitura terminou
      GcrGocStatus = 10;
      GcrGocStartThread = true;           // Permite reiniciar leitura
    }

    return error;
  }


  @Override
  public int PP_StartGetCard(String nextMsg) {
    // A null second argument selects PP_StartGetCard.
    return startGcrGoc(nextMsg, null, null);
  }

  @Override
  public int PP_GetCard(StringBuffer output, StringBuffer nextMsg) {
    return gcrGoc(output, nextMsg, true);
  }

  @Override
  public int PP_ResumeGetCard() {
    // A null first argument selects PP_ResumeGetCard.
    return startGcrGoc(null, null, null);
  }

  @Override
  public int PP_StartGoOnChip(String msg0, String msg1, String msg2) {
    return startGcrGoc(msg0, msg1, msg2);
  }

  @Override
  public int PP_GoOnChip(StringBuffer output, StringBuffer nextMsg) {
    return gcrGoc(output, nextMsg, false);
  }

  @Override
  public int PP_FinishChip(String paramIn, String paramInOut, StringBuffer output) {
    int retorno = 0;

    output.setLength(0);
    try {
      output.append(ppcomp.PP_FinishChip(paramIn, paramInOut));
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_ChangeParameter(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_ChangeParameter(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_EncryptBuffer(String params, StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_EncryptBuffer(params));
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_DefineWKPAN(String params, StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_DefineWKPAN(params));
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_TableLoadInit(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_TableLoadInit(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_TableLoadRec(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_TableLoadRec(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_TableLoadEnd() {
    int retorno = 0;

    try {
      ppcomp.PP_TableLoadEnd();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GetTimeStamp(String params, StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_GetTimeStamp(params));
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GetDUKPT(String params, StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_GetDUKPT(params));
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_StartGenericCmd(String params) {
    int retorno = 0;

    try {
      ppcomp.PP_StartGenericCmd(params);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_GenericCmd(StringBuffer output, StringBuffer nextMsg) {
    int retorno = 0;

    output.setLength(0);
    nextMsg.setLength(0);

    try {
      output.append(ppcomp.PP_GenericCmd());
    } catch (PPCompNotifyException e) {
      // The notify text is returned through nextMsg.
      nextMsg.append(e.getMsgNotify());
      retorno = e.getErrorCode();
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_StartChipDirect(String nextMsg) {
    int retorno = 0;

    try {
      ppcomp.PP_StartChipDirect(nextMsg);
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }

  @Override
  public int PP_ChipDirect(StringBuffer output) {
    int retorno = 0;

    output.setLength(0);

    try {
      output.append(ppcomp.PP_ChipDirect());
    } catch (PPCompException e) {
      retorno = e.getErrorCode();
    }

    return retorno;
  }
}
