/*
 * Creates the Maven dependency model managers for projects that declare Maven dependency
 * management. applies() checks the project's features, and create() builds a new
 * DataWeaveMavenDependencyModelManager per project. Every manager it creates receives the same
 * injected MavenDiagnosticManager.
 */
package org.mule.weave.extension.plugin.maven.components;

import com.google.inject.Singleton;

import javax.inject.Inject;

import org.mule.dx.platform.api.dependency.DependencyModelManagerFactory;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.diagnostics.MavenDiagnosticManager;

@Singleton
public class DataWeaveMavenDependencyModelManagerFactory implements DependencyModelManagerFactory {

  @Inject
  private MavenDiagnosticManager mavenDiagnosticManager;

  @Override
  public boolean applies(Project project) {
    // Matches only projects supporting the feature named "MAVEN" of kind DEPENDENCY_MANAGER.
    return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.DEPENDENCY_MANAGER), project);
  }

  @Override
  public MavenDependencyModelManager create(Project project) {
    // A new manager is built per call; this factory does not cache one per project.
    return new DataWeaveMavenDependencyModelManager(project, mavenDiagnosticManager);
  }
}
