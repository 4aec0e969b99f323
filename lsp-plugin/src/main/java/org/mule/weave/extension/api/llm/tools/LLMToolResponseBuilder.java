/*
 * Accumulates messages in order, then freezes them into an LLMToolResponse.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.ArrayList;
import java.util.List;

public class LLMToolResponseBuilder {

    private final List<String> messages = new ArrayList<>();
    /**
     * Stays false unless withSuccess(true) is called.
     */
    private boolean success;

    /**
     * Adds a message after the ones already given.
     */
    public LLMToolResponseBuilder withMessage(String message) {
        messages.add(message);
        return this;
    }

    public LLMToolResponseBuilder withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public LLMToolResponse build() {
        // List.copyOf makes an unmodifiable copy, so the response does not change after later
        // withMessage calls; a null message makes this throw NullPointerException.
        return new LLMToolResponse(List.copyOf(messages), success);
    }
}
