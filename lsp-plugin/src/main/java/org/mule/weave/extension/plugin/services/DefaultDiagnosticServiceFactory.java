/*
 * Makes a new DefaultDiagnosticService for each project, registered under the DiagnosticService
 * type that project component lookups use as the key.
 */
package org.mule.weave.extension.plugin.services;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.DiagnosticService;

/**
 * One factory instance serves all projects and keeps no per-project state.
 */
@Singleton
public class DefaultDiagnosticServiceFactory implements ComponentFactory<DiagnosticService> {

    @Override
    public Class<? super DiagnosticService> associatedType() {
        return DiagnosticService.class;
    }

    @Override
    public DiagnosticService create(Project project) {
        return new DefaultDiagnosticService();
    }
}
