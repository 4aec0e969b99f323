/*
 * For projects with the SPELL nature, declares two features named SPELL: one for project structure
 * and one for dependency management. The SPELL dependency factories check for the
 * dependency-management feature.
 */
package org.mule.weave.extension.plugin.spell.features;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.plugin.spell.project.SpellProjectInitializer;

@Singleton
public class SpellFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {

    @Override
    public boolean applies(Project project) {
        return project.hasNature(SpellProjectInitializer.SPELL_NATURE);
    }

    @Override
    public FeatureDescriptorComponent create(Project project) {
        // Both features share the name SPELL and differ only in their kind.
        return new FeatureDescriptorComponent(new Feature("SPELL", FeatureKind.PROJECT_STRUCTURE), new Feature("SPELL", FeatureKind.DEPENDENCY_MANAGER));
    }
}
