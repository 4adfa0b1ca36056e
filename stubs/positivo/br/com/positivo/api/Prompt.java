/*
 * Stand-in for the Positivo SDK's Prompt: a choice the pinpad asks the application to show
 * (e.g. the card application); the answer goes back through its PromptCallback.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api;

import java.util.List;

public class Prompt {
    public interface PromptCallback {
        void onSetSelectedOptionPrompt(int option);
    }

    private final String prompt;
    private final List<String> options;
    private final int timeoutSeconds;
    private final PromptCallback promptCallback;

    public Prompt(String prompt, List<String> options, int timeoutSeconds, PromptCallback promptCallback) {
        this.prompt = prompt;
        this.options = options;
        this.timeoutSeconds = timeoutSeconds;
        this.promptCallback = promptCallback;
    }

    public String getPrompt() {
        return prompt;
    }

    public List<String> getOptions() {
        return options;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isDialog() {
        return true;
    }

    public PromptCallback getPromptCallback() {
        return promptCallback;
    }
}
