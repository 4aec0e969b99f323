/*
 * Build component for projects without a known build tool: building only logs a warning naming the
 * project's home folder. Both fields are set in injectContext, which must run before build.
 */
package org.mule.weave.extension.plugin.common;

import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.ClientLogger;

/**
 * The build of a project that has no build tool: it says so.
 */
public class DefaultBuilderComponent implements WeaveBuildComponent, ProjectKindContextAware {

    private ClientLogger logger;
    private ProjectKindContext context;

    @Override
    public void build() {
        logger.logWarning("No build tool is known for the project at: " + context.projectMetadata().home().getAbsolutePath());
    }

    @Override
    public void buildWithTests() {
        // Tests add nothing here, so this logs the same warning as build.
        build();
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.context = context;
        this.logger = context.loggerFactory().createLogger(DefaultBuilderComponent.class);
    }
}
