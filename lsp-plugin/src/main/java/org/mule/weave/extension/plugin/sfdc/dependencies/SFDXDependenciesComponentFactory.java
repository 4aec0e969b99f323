/*
 * Creates the dependency component for projects that carry the SFDX nature. The component is built
 * from the basic DataWeave module artifacts, a Maven configuration builder provider and the
 * workspace UI service.
 */
package org.mule.weave.extension.plugin.sfdc.dependencies;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.common.DefaultWeaveDependencyComponent;
import org.mule.weave.lsp.project.WeaveArtifacts;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

@Singleton
public class SFDXDependenciesComponentFactory implements BaseDependencyComponentFactory {

    /**
     * These fields are injected, so both stay null until the injector fills them, and create only
     * works on an injected instance.
     */
    @Inject
    private Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    @Override
    public boolean applies(Project project) {
        return project.hasNature(Nature.nature("SFDX"));
    }

    @Override
    public WeaveDependencyComponent create(Project project) {

        // Passes BASIC_MODULES, whereas the SPELL counterpart passes NATIVE_MODULES.
        return new DefaultWeaveDependencyComponent(project, WeaveArtifacts.BASIC_MODULES(), mavenConfigurationBuilderProvider, workspaceServiceManager.uIService());
    }
}
