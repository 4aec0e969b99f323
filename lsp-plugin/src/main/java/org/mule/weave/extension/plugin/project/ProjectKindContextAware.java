package org.mule.weave.extension.plugin.project;

import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;

/**
 * A component that the project kind hands its context before starting it.
 */
public interface ProjectKindContextAware {

    void injectContext(ProjectKindContext context, ProjectKind projectKind);
}
