/*
 * Builds the Weave dependency component for projects that declare the BAT dependency-manager
 * feature. It resolves the BAT module artifact list, where the general factory uses the native
 * modules. The injected Maven builder provider and the workspace UI service are passed straight to
 * the component it creates.
 */
package org.mule.weave.extension.plugin.bat.dependencies;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.common.DefaultWeaveDependencyComponent;
import org.mule.weave.lsp.project.WeaveArtifacts;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

@Singleton
public class BatDependenciesComponentFactory implements BaseDependencyComponentFactory {

    @Inject
    private Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    /**
     * Matches only when the project supports a DEPENDENCY_MANAGER feature named "BAT"; the BAT
     * model manager factory applies the same test.
     */
    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("BAT", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public WeaveDependencyComponent create(Project project) {
        return new DefaultWeaveDependencyComponent(project, WeaveArtifacts.BAT_MODULES(), mavenConfigurationBuilderProvider, workspaceServiceManager.uIService());
    }
}
