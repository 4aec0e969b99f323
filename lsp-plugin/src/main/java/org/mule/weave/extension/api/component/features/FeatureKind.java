package org.mule.weave.extension.api.component.features;

/**
 * Represents the category of a feature by understand the context where is being used
 */
public enum FeatureKind {
    /**
     * Declaration order fixes each constant's ordinal and the enum's natural ordering.
     */
    BUILD_COMPONENT,
    DEPENDENCY_MANAGER,
    PROJECT_STRUCTURE,
    SAMPLE_DATA,
    URI_TRANSLATOR
}
