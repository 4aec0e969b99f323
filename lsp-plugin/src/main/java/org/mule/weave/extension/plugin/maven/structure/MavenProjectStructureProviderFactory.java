/*
 * Factory that creates Maven project-structure components for projects that declare the MAVEN
 * project-structure feature. Each create call builds a new component that shares this singleton's
 * manager-factory provider and diagnostic manager. The UI service is read from the workspace
 * service manager at that moment.
 */
package org.mule.weave.extension.plugin.maven.structure;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javax.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.api.component.structure.BaseProjectStructureComponentFactory;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.plugin.maven.diagnostics.MavenDiagnosticManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenManagerFactory;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

@Singleton
public class MavenProjectStructureProviderFactory implements BaseProjectStructureComponentFactory {

    /**
     * The provider is handed on unresolved, so each model load asks it for a factory only when
     * needed.
     */
    private final Provider<MavenManagerFactory> mavenManagerFactoryProvider;
    private final WorkspaceServiceManager workspaceServiceManager;
    private final MavenDiagnosticManager diagnosticManager;

    @Inject
    public MavenProjectStructureProviderFactory(Provider<MavenManagerFactory> mavenManagerFactoryProvider, WorkspaceServiceManager workspaceServiceManager, MavenDiagnosticManager diagnosticManager) {
        this.mavenManagerFactoryProvider = mavenManagerFactoryProvider;
        this.workspaceServiceManager = workspaceServiceManager;
        this.diagnosticManager = diagnosticManager;
    }

    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.PROJECT_STRUCTURE), project);
    }

    @Override
    public WeaveProjectStructureComponent create(Project project) {
        // Returns a new component on every call, so the caching in MavenProjectStructureComponent
        // is per instance, not per project.
        return new MavenProjectStructureComponent(mavenManagerFactoryProvider, project, this.workspaceServiceManager.uIService(), this.diagnosticManager);
    }
}
