/*
 * Builds the Maven dependency component for projects whose descriptor claims Maven dependency
 * management. It combines the project's name and pom, the dependency model manager already
 * registered on the project, and a model loader from a newly created Maven manager.
 */
package org.mule.weave.extension.plugin.maven.dependencies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import org.mule.dx.platform.api.dependency.DependencyModelManager;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;

/**
 * The dependencies of a Maven project, as its dependency model manager resolves them.
 */
@Singleton
public class MavenDependencyComponentFactory implements BaseDependencyComponentFactory {

    @Inject
    private MavenManagerFactory mavenManagerFactory;

    @Override
    public boolean applies(Project project) {
        // The Maven feature descriptor declares this feature for every project with the Maven
        // nature.
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public WeaveDependencyComponent create(Project project) {
        // The project must already have a DependencyModelManager component, which is cast to the
        // Maven kind. With none registered, create throws a RuntimeException naming the missing
        // type.
        MavenDependencyModelManager modelManager = (MavenDependencyModelManager) project.getComponent(DependencyModelManager.class)
                .orElseThrow(() -> new RuntimeException("Unable to find: `" + DependencyModelManager.class + "` component registered."));
        // mavenManagerFactory.create() runs on every create call, so each component gets the
        // loader of a new Maven manager.
        return new MavenDependencyComponent(project.getName(), PomUtils.getPom(project), modelManager, mavenManagerFactory.create().getMavenModelLoader());
    }
}
