package br.com.jaldazo.sitef.android;

/**
 * Types of pinpad devices supported in Positivo Family of pinpads
 */
public enum PositivoPinpadTypes {

    /**
     * Devices with a physical keyboard to read user generated key events.
     */
    PHYSICAL_KEYBOARD,

    /**
     * Devices with a virtual keyboard provided by BC, which display the keys to read the user's input.
     */
    BC_VIRTUAL_PINPAD,

    /**
     * Devices with a custom virtual keyboard.
     */
    CUSTOM_VIRTUAL_PINPAD,

    /**
     * Pinpad type not yet defined.
     */
    UNDEFINED_PINPAD_TYPE
}
