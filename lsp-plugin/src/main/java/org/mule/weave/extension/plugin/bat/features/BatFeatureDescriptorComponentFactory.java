/*
 * Declares, for any project with the BAT nature, that BAT supplies the project's structure and its
 * dependency manager. The BAT structure factory then checks the structure feature before it
 * applies.
 */
package org.mule.weave.extension.plugin.bat.features;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.plugin.bat.project.BatProjectInitializer;

@Singleton
public class BatFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {

    @Override
    public boolean applies(Project project) {
        return project.hasNature(BatProjectInitializer.BAT_NATURE);
    }

    @Override
    public FeatureDescriptorComponent create(Project project) {
        // Two features share the name "BAT", one for each kind. The BAT structure factory asks for
        // this same name and the PROJECT_STRUCTURE kind.
        return new FeatureDescriptorComponent(new Feature("BAT", FeatureKind.PROJECT_STRUCTURE), new Feature("BAT", FeatureKind.DEPENDENCY_MANAGER));
    }
}
