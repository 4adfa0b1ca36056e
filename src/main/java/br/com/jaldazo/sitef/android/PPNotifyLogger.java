/*
 * Receives notification text; logNotifyLastTryMessage sends one fixed warning through it.
 */
package br.com.jaldazo.sitef.android;

abstract class PPNotifyLogger {

    abstract void logNotifyMessage(String msg);

    void logNotifyLastTryMessage() {
        logNotifyMessage("PROXIMO ERRO BLOQUEIA A SENHA");
    }

}
