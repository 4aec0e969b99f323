/*
 * Gives projects whose feature descriptor claims a Maven build component a MavenBuildComponent.
 * The component is made from the injected Maven and the project's pom.
 */
package org.mule.weave.extension.plugin.maven.builder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import org.mule.dx.platform.api.maven.Maven;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.builder.BaseBuildManagerComponentFactory;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;

@Singleton
public class MavenBuildManagerFactory implements BaseBuildManagerComponentFactory {

    @Inject
    private Maven maven;

    @Override
    public boolean applies(Project project) {
        // The Maven feature descriptor declares this feature for every project with the Maven
        // nature.
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.BUILD_COMPONENT), project);
    }

    @Override
    public WeaveBuildComponent create(Project project) {
        // The pom is looked up on each create call, once per project.
        return new MavenBuildComponent(maven, PomUtils.getPom(project));
    }
}
