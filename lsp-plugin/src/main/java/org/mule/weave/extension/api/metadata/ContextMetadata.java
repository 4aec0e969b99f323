/*
 * Holds a script's input types and its optional output type.
 */
package org.mule.weave.extension.api.metadata;

import java.util.Optional;
import org.mule.weave.v2.api.tooling.ts.DWType;

/**
 * The types of a script's inputs and of its output.
 */
public class ContextMetadata {

    private final InputMetadata inputMetadata;
    private final DWType outputType;

    /**
     * Gives no inputs and no output type, so getOutputType returns empty.
     */
    public ContextMetadata() {
        this(new InputMetadata(), null);
    }

    public ContextMetadata(InputMetadata inputMetadata, DWType outputType) {
        this.inputMetadata = inputMetadata;
        this.outputType = outputType;
    }

    public InputMetadata getInputMetadata() {
        return inputMetadata;
    }

    /**
     * The output type may be null internally and is wrapped for callers.
     */
    public Optional<DWType> getOutputType() {
        return Optional.ofNullable(outputType);
    }
}
