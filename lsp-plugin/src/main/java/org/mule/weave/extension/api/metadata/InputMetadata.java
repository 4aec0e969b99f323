/*
 * Wraps the input types of a script, keyed by input name.
 */
package org.mule.weave.extension.api.metadata;

import java.util.Collections;
import java.util.Map;
import org.mule.weave.v2.api.tooling.ts.DWType;

/**
 * The types of a script's inputs, by name.
 */
public class InputMetadata {

    private final Map<String, DWType> inputs;

    public InputMetadata() {
        // Collections.emptyMap is immutable, so callers cannot add to a default instance's inputs.
        this(Collections.emptyMap());
    }

    public InputMetadata(Map<String, DWType> inputs) {
        this.inputs = inputs;
    }

    public Map<String, DWType> getInputs() {
        return inputs;
    }
}
