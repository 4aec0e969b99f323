/*
 * Pairs a resource identifier with the annotation processor that handles it. The static builder()
 * is the way to create bindings.
 */
package org.mule.weave.extension.api.extension.annotations;

import org.mule.weave.v2.api.tooling.annotation.DWAnnotationProcessor;
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;

/**
 * Binds an annotation (the resource that declares it) to its processor.
 */
public interface WeaveAnnotationProcessorBinding {

    ResourceIdentifier getResourceIdentifier();

    DWAnnotationProcessor getAnnotationProcessor();

    /**
     * Returns a new DefaultWeaveAnnotationProcessorBinding.Builder on each call, so separate
     * bindings never share builder state.
     */
    static Builder builder() {
        return new DefaultWeaveAnnotationProcessorBinding.Builder();
    }

    interface Builder {
        Builder withResourceIdentifier(ResourceIdentifier resourceIdentifier);

        Builder withAnnotationProcessor(DWAnnotationProcessor annotationProcessor);

        WeaveAnnotationProcessorBinding build();
    }
}
