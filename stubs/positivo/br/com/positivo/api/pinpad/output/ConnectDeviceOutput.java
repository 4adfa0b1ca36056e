package br.com.positivo.api.pinpad.output;

/**
 * Stand-in for the Positivo SDK's ConnectDeviceOutput (only named by the application's callback).
 */
public class ConnectDeviceOutput {
}
