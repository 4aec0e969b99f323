/*
 * Immutable result of a tool run: the messages and whether it succeeded.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.List;

public class LLMToolResponse {

    private final List<String> messages;
    private final boolean success;

    public LLMToolResponse(List<String> messages, boolean success) {
        this.messages = messages;
        this.success = success;
    }

    public List<String> messages() {
        return messages;
    }

    public boolean success() {
        return success;
    }
}
