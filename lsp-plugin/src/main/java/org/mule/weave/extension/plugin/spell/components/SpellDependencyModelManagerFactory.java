/*
 * Supplies a dependency model manager for projects that support the SPELL dependency-manager
 * feature. It is built exactly like the SFDX one: a Maven-kind model with an empty dependency
 * list.
 */
package org.mule.weave.extension.plugin.spell.components;

import com.google.inject.Singleton;

import java.io.File;
import java.util.List;

import org.mule.dx.platform.api.dependency.DependencyModelManager;
import org.mule.dx.platform.api.dependency.DependencyModelManagerFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.components.DataWeaveDependencyModelManager;
import org.mule.weave.extension.plugin.maven.components.model.DefaultDependencyModel;

@Singleton
public class SpellDependencyModelManagerFactory implements DependencyModelManagerFactory {
  public SpellDependencyModelManagerFactory() {
  }

  public boolean applies(Project project) {
    // This feature's name and kind are the same as one of the two that
    // SpellFeatureDescriptorComponentFactory declares for projects with the SPELL nature.
    return FeatureUtils.supports(new Feature("SPELL", FeatureKind.DEPENDENCY_MANAGER), project);
  }

  public DependencyModelManager create(Project project) {
    // Joining "." onto the location makes the URI name the project directory itself rather than a
    // pom file.
    File nonExistingPomFile = new File(new File(project.getLocation()), ".");
    return new DataWeaveDependencyModelManager(project, new DefaultDependencyModel(project.getName(), List.of(),
      "maven",
      null, nonExistingPomFile.toURI())
    );
  }
}
