/*
 * Declares, for projects with the Maven nature, that Maven provides their build, dependency
 * management, project structure and sample data. The Maven build, dependency and sample data
 * factories check these features before they apply.
 */
package org.mule.weave.extension.plugin.maven.features;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponent;
import org.mule.weave.extension.api.component.features.FeatureDescriptorComponentFactory;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.plugin.maven.project.MavenProjectInitializer;

@Singleton
public class MavenFeatureDescriptorComponentFactory implements FeatureDescriptorComponentFactory {

    @Override
    public boolean applies(Project project) {
        return project.hasNature(MavenProjectInitializer.MAVEN_NATURE);
    }

    @Override
    public FeatureDescriptorComponent create(Project project) {
        // Four features, each named "MAVEN". Removing one stops the factory that checks it from
        // applying; for example, without SAMPLE_DATA the Maven sample data factory no longer
        // applies.
        return new FeatureDescriptorComponent(new Feature("MAVEN", FeatureKind.BUILD_COMPONENT), new Feature("MAVEN", FeatureKind.DEPENDENCY_MANAGER),
                new Feature("MAVEN", FeatureKind.PROJECT_STRUCTURE), new Feature("MAVEN", FeatureKind.SAMPLE_DATA));
    }
}
