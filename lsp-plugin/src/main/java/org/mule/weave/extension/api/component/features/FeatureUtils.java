/*
 * Static helper that checks a feature against the project's feature descriptor component.
 */
package org.mule.weave.extension.api.component.features;

import org.mule.dx.platform.api.project.Project;

public class FeatureUtils {

    /**
     * Whether the project's feature descriptor lists the feature.
     */
    public static boolean supports(Feature feature, Project project) {
        // A project without a FeatureDescriptorComponent supports nothing, so the answer is false.
        return project.getComponent(FeatureDescriptorComponent.class)
                .map(descriptor -> descriptor.supportedFeatures().contains(feature))
                .orElse(false);
    }
}
