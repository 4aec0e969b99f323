/*
 * Builds project structure components for projects that support the SPELL project-structure
 * feature. Guice keeps one instance per injector, and that instance checks applicability before it
 * creates components.
 */
package org.mule.weave.extension.plugin.spell.structure;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.api.component.structure.BaseProjectStructureComponentFactory;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponent;

@Singleton
public class SpellProjectStructureComponentFactory implements BaseProjectStructureComponentFactory {
    /**
     * Reports whether the project supports a feature named SPELL of kind PROJECT_STRUCTURE. A new
     * Feature is built for each call.
     */
    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("SPELL", FeatureKind.PROJECT_STRUCTURE), project);
    }

    @Override
    public WeaveProjectStructureComponent create(Project project) {
        // Returns a new default component on every call. The project argument is not used.
        return new DefaultProjectStructureComponent();
    }
}
