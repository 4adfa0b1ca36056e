/*
 * Three callbacks: plain text notices, a last-try signal carrying no text, and styled cardholder
 * text.
 */
package br.com.jaldazo.sitef.android;

import android.text.Spannable;

/**
 * Implemented by the calling app, which hands it in: receives the messages for the operator and
 * the cardholder.
 */
public interface PPMessageHandler {

    void handleNotifyMessage(String msg);

    void handleNotifyLastTryMessage();

    void logCardholderMessage(Spannable msg);
}
