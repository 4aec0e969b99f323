/*
 * Wraps a tool call's raw argument map and reads arguments by name. Each reader returns the stored
 * value without checking its type.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The arguments of a tool call, by name.
 */
public class LLMToolParams {

    private final Map<String, Object> params;

    public LLMToolParams(Map<String, Object> params) {
        this.params = params;
    }

    @SuppressWarnings("unchecked")
    public <T> T stringParam(String name) {
        // Casts to whatever T the caller expects; despite the method's name, a mismatched type
        // only fails with ClassCastException where the result is used.
        return (T) params.get(name);
    }

    public Optional<String> getStringParam(String name) {
        // Turns any non-null value into text, so an argument of 42 gives "42"; a missing or null
        // argument gives empty.
        return Optional.ofNullable(params.get(name)).map(String::valueOf);
    }

    @SuppressWarnings("unchecked")
    public Optional<List<Object>> getListParam(String name) {
        // The cast is unchecked; a missing or null argument gives empty.
        return Optional.ofNullable((List<Object>) params.get(name));
    }

    @SuppressWarnings("unchecked")
    public Optional<Map<String, Object>> getObjectParam(String name) {
        return Optional.ofNullable((Map<String, Object>) params.get(name));
    }
}
