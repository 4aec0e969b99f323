/*
 * Supplies a dependency model manager for BAT projects, using the same feature test as the BAT
 * component factory to decide whether it applies. The starting model lists no dependencies and
 * points at the project location rather than at a parsed pom.
 */
package org.mule.weave.extension.plugin.bat.dependencies;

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
public class BatDependencyModelManagerFactory implements DependencyModelManagerFactory {

    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("BAT", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public DependencyModelManager create(Project project) {
        // Appending "." to the project location yields a URI for the project directory itself,
        // which fills the model's pom URI slot although no pom file is read.
        File nonExistingPomFile =new File(new File(project.getLocation()),".");
        return new DataWeaveDependencyModelManager(project,
                new DefaultDependencyModel(project.getName(), List.of(), "maven", null, nonExistingPomFile.toURI()));
    }
}
