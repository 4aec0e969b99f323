/*
 * Immutable message and description pair shown to the user for confirmation before a tool runs.
 */
package org.mule.weave.extension.api.llm.tools;

/**
 * What the user confirms before a tool runs.
 */
public class LLMToolConfirmation {

    private final String message;
    private final String description;

    public LLMToolConfirmation(String message, String description) {
        this.message = message;
        this.description = description;
    }

    public String message() {
        return message;
    }

    public String description() {
        return description;
    }
}
