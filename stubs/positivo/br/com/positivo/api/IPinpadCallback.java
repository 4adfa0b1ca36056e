/*
 * Stand-in for the Positivo SDK's IPinpadCallback: how the pinpad answers the application, from
 * a thread of its own.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api;

import java.util.List;

import br.com.positivo.api.pinpad.output.CheckEventOutput;
import br.com.positivo.api.pinpad.output.EncryptDataOutput;
import br.com.positivo.api.pinpad.output.FinishChipOutput;
import br.com.positivo.api.pinpad.output.GetCardOutput;
import br.com.positivo.api.pinpad.output.GetPINOutput;
import br.com.positivo.api.pinpad.output.GoOnChipOutput;
import br.com.positivo.api.pinpad.output.KeyMapOutput;
import br.com.positivo.api.pinpad.output.KsnDataOutput;

public interface IPinpadCallback {
    void onCheckEvent(CheckEventOutput output);
    void onKeyMap(List<KeyMapOutput> keymap);
    void onKsnDataOutput(KsnDataOutput output);
    void onGetCardCompleted(GetCardOutput output);
    void onGoOnChipCompleted(GoOnChipOutput output);
    void onFinishChipCompleted(FinishChipOutput output);
    void onEncryptDataCompleted(EncryptDataOutput output);
    void onGetPINCompleted(GetPINOutput output);
    void onClearTablesCompleted(ReturnCodes rc);
    void onTablesLoaded(ReturnCodes rc);
    void onUiPrompt(Prompt prompt);
    /** Messages: 0/1/10 prompts, 5/6 wrong PIN (6: last try), 7 PIN entry starts, 8 PIN accepted, 9 card removed. */
    void onUiNotify(int id, String message);
    /** One call per key of a PIN entry: digits is the number of digits typed so far. */
    void onUiNotifyPINEntry(int id, String message, long amount, int digits);
    void onTurnOnLeds(boolean led1, boolean led2, boolean led3, boolean led4);
}
