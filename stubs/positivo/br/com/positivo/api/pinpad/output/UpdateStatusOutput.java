/*
 * Stand-in for the Positivo SDK's UpdateStatusOutput (only named by the application's callback).
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

public class UpdateStatusOutput {
}
