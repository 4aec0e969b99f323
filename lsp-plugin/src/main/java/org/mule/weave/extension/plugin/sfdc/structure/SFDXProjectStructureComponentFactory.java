/*
 * Gives SFDX projects a DefaultProjectStructureComponent, deciding from the features a project
 * declares rather than from its nature directly.
 */
package org.mule.weave.extension.plugin.sfdc.structure;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.api.component.structure.BaseProjectStructureComponentFactory;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponent;

@Singleton
public class SFDXProjectStructureComponentFactory implements BaseProjectStructureComponentFactory {

    @Override
    public boolean applies(Project project) {
        // True when the project supports the SFDX PROJECT_STRUCTURE feature, which
        // SFDXFeatureDescriptorComponentFactory declares for projects with the SFDX nature.
        return FeatureUtils.supports(new Feature("SFDX", FeatureKind.PROJECT_STRUCTURE), project);
    }

    @Override
    public WeaveProjectStructureComponent create(Project project) {
        // A new component for each project.
        return new DefaultProjectStructureComponent();
    }
}
