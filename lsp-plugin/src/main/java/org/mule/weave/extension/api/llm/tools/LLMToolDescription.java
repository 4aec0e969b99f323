/*
 * Describes how a tool presents itself: an optional action message and an optional confirmation
 * step.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.Optional;

public class LLMToolDescription {

    /**
     * Both fields are Optionals, so a tool that needs no message or confirmation passes
     * Optional.empty().
     */
    private final Optional<String> actionMessage;
    private final Optional<LLMToolConfirmation> confirmation;

    public LLMToolDescription(Optional<String> actionMessage, Optional<LLMToolConfirmation> confirmation) {
        this.actionMessage = actionMessage;
        this.confirmation = confirmation;
    }

    public Optional<String> actionMessage() {
        return actionMessage;
    }

    public Optional<LLMToolConfirmation> confirmation() {
        return confirmation;
    }
}
