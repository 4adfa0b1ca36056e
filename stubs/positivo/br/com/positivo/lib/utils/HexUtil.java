/*
 * Stand-in for the Positivo SDK's HexUtil: hex text to int (up to 8 digits, e.g. "000003E8" is 1000).
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.lib.utils;

public class HexUtil {
    public static int toInt(String hex) {
        return (int) Long.parseLong(hex, 16);
    }
}
