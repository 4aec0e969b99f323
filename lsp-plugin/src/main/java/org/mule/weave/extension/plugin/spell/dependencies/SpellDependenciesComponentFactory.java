/*
 * Creates the dependency component for projects that support the SPELL dependency-manager feature.
 * It combines the native DataWeave module artifacts with a Maven configuration builder provider
 * and the workspace UI service.
 */
package org.mule.weave.extension.plugin.spell.dependencies;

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
public class SpellDependenciesComponentFactory implements BaseDependencyComponentFactory {

    /**
     * These fields are injected, so on an instance built without the injector both stay null, and
     * create would fail when it reads workspaceServiceManager.
     */
    @Inject
    private Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    @Override
    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("SPELL", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public WeaveDependencyComponent create(Project project) {
        // The artifact set is the main difference from the SFDX factory, which passes
        // BASIC_MODULES instead of NATIVE_MODULES.
        return new DefaultWeaveDependencyComponent(project, WeaveArtifacts.NATIVE_MODULES(), mavenConfigurationBuilderProvider, workspaceServiceManager.uIService());
    }
}
