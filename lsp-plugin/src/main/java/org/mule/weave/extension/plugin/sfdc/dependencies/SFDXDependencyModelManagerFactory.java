/*
 * Supplies a dependency model manager for projects that support the SFDX dependency-manager
 * feature. The manager is backed by a Maven-kind model with an empty dependency list.
 */
package org.mule.weave.extension.plugin.sfdc.dependencies;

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
public class SFDXDependencyModelManagerFactory implements DependencyModelManagerFactory {
  public SFDXDependencyModelManagerFactory() {
  }

  public boolean applies(Project project) {
    // Tests a declared feature, unlike SFDXDependenciesComponentFactory, which tests for the SFDX
    // nature.
    return FeatureUtils.supports(new Feature("SFDX", FeatureKind.DEPENDENCY_MANAGER), project);
  }

  public DependencyModelManager create(Project project) {
    // Joining "." onto the location makes the URI name the project directory itself, not any pom
    // file.
    File nonExistingPomFile = new File(new File(project.getLocation()), ".");
    // The dependency list is empty, so the project name and that URI are the only values that
    // change from project to project.
    return new DataWeaveDependencyModelManager(project, new DefaultDependencyModel(project.getName(), List.of(),
      "maven",
      null, nonExistingPomFile.toURI())
    );
  }
}
