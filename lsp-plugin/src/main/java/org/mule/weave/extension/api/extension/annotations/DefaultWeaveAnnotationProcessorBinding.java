/*
 * Holds a resource identifier together with an annotation processor and returns both through
 * getters; the nested Builder collects the two values through chained calls that return itself,
 * and build creates the binding. The builder rejects a null value as soon as it is passed and
 * checks at build time that both were set, so a binding made by the builder never holds a null
 * field, while the public constructor does no such check.
 */
package org.mule.weave.extension.api.extension.annotations;

import java.util.Objects;

import org.mule.weave.v2.api.tooling.annotation.DWAnnotationProcessor;
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;

public class DefaultWeaveAnnotationProcessorBinding implements WeaveAnnotationProcessorBinding {

    private ResourceIdentifier resourceIdentifier;
    private DWAnnotationProcessor annotationProcessor;

    public DefaultWeaveAnnotationProcessorBinding(ResourceIdentifier resourceIdentifier, DWAnnotationProcessor annotationProcessor) {
        this.resourceIdentifier = resourceIdentifier;
        this.annotationProcessor = annotationProcessor;
    }

    @Override
    public ResourceIdentifier getResourceIdentifier() {
        return resourceIdentifier;
    }

    @Override
    public DWAnnotationProcessor getAnnotationProcessor() {
        return annotationProcessor;
    }

    /**
     * Package-private with a protected constructor, so only code in this package or a subclass can
     * create one.
     */
    static class Builder implements WeaveAnnotationProcessorBinding.Builder {

        private ResourceIdentifier resourceIdentifier;
        private DWAnnotationProcessor annotationProcessor;

        protected Builder() {
        }

        @Override
        public WeaveAnnotationProcessorBinding.Builder withResourceIdentifier(ResourceIdentifier resourceIdentifier) {
            Objects.requireNonNull(resourceIdentifier);
            this.resourceIdentifier = resourceIdentifier;
            return this;
        }

        @Override
        public WeaveAnnotationProcessorBinding.Builder withAnnotationProcessor(DWAnnotationProcessor annotationProcessor) {
            Objects.requireNonNull(annotationProcessor);
            this.annotationProcessor = annotationProcessor;
            return this;
        }

        @Override
        public WeaveAnnotationProcessorBinding build() {
            // Throws a NullPointerException naming the missing value if either setter was never
            // called.
            Objects.requireNonNull(resourceIdentifier, "ResourceIdentifier is required and not set.");
            Objects.requireNonNull(annotationProcessor, "DWAnnotationProcessor is required and not set.");
            return new DefaultWeaveAnnotationProcessorBinding(resourceIdentifier, annotationProcessor);
        }
    }
}
