/*
 * Creates the default Weave dependency component for any project, since applies always returns
 * true. It wires in the native module artifact list, the injected Maven configuration builder
 * provider and the workspace UI service.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.weave.lsp.project.WeaveArtifacts;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

@Singleton
public class DefaultDependencyComponentFactory implements ComponentFactory<DefaultWeaveDependencyComponent> {

    @Inject
    private Provider<MavenConfiguration.MavenConfigurationBuilder> mavenConfigurationBuilderProvider;
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    @Override
    public Class<? super DefaultWeaveDependencyComponent> associatedType() {
        // The component is registered under its concrete class, not under the
        // WeaveDependencyComponent interface that the BAT factory returns.
        return DefaultWeaveDependencyComponent.class;
    }

    public boolean applies(Project project) {
        return true;
    }

    @Override
    public DefaultWeaveDependencyComponent create(Project project) {
        return new DefaultWeaveDependencyComponent(project, WeaveArtifacts.NATIVE_MODULES(), mavenConfigurationBuilderProvider, workspaceServiceManager.uIService());
    }
}
