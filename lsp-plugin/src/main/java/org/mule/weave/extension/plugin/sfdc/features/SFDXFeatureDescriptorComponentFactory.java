/*
 * For projects that carry the SFDX nature, declares SFDX as the provider of both the project
 * structure and the dependency management.
 */
package org.mule.weave.extension.plugin.sfdc.features;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.plugin.sfdc.project.SFDXProjectInitializer;

@Singleton
public class SFDXFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {

    @Override
    public boolean applies(Project project) {
        // SFDXProjectInitializer adds this nature when a folder holds sfdx-project.json.
        return project.hasNature(SFDXProjectInitializer.SFDX_NATURE);
    }

    @Override
    public FeatureDescriptorComponent create(Project project) {
        // SFDXProjectStructureComponentFactory checks for the first of these two features to
        // decide whether it applies.
        return new FeatureDescriptorComponent(new Feature("SFDX", FeatureKind.PROJECT_STRUCTURE), new Feature("SFDX", FeatureKind.DEPENDENCY_MANAGER));
    }
}
