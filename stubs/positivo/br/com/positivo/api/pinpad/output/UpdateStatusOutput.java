package br.com.positivo.api.pinpad.output;

/**
 * Stand-in for the Positivo SDK's UpdateStatusOutput (only named by the application's callback).
 */
public class UpdateStatusOutput {
}
