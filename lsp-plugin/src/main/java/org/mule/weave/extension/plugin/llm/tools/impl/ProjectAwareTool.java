/*
 * Base for tools that act on a single project of the workspace. The final execute picks a
 * ProjectKind and hands it, with the params, to the subclass's package-private execute. With
 * exactly one project, that project is used directly. Otherwise the url parameter is normalized
 * and matched against each project's location.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.URLUtils;

public abstract class ProjectAwareTool implements LLMTool {

    private final WorkspaceServiceManager workspaceServiceManager;

    public ProjectAwareTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    public WorkspaceServiceManager getWorkspaceServiceManager() {
        return workspaceServiceManager;
    }

    @Override
    public final LLMToolResponse execute(LLMToolParams params) {
        ProjectKind[] projectKinds = getWorkspaceServiceManager().projectKinds();
        // With a single project the url parameter is ignored, so callers may leave it out.
        if (projectKinds.length == 1) {
            ProjectKind projectKind = projectKinds[0];
            return execute(projectKind,params);
        } else {
            //try to get using url
            String urlString = params.stringParam("url");
            try {
                // The folder's URI as the projects are located: the client's form, a folder's with its trailing slash.
                URI url = new URI(URLUtils.normalize(urlString));
                // Matching is exact URI equality, and the first project whose location equals the
                // normalized url is used. With no projects at all nothing matches, so the
                // not-found response is returned.
                Optional<ProjectKind> first = Arrays.stream(projectKinds).filter(pk -> pk.project().getLocation().equals(url)).findFirst();
                if(first.isPresent()) {
                    ProjectKind projectKind = first.get();
                    return execute(projectKind,params);
                } else {
                    return new LLMToolResponseBuilder().withMessage("Unable to find the project " + url)
                        .withSuccess(false).build();
                }
            } catch (URISyntaxException e) {
                // A url that cannot be parsed as a URI gets its own failure message, which quotes
                // the raw input.
                return new LLMToolResponseBuilder().withMessage("Invalid url :" + urlString)
                    .withSuccess(false).build();
            }
        }
    }



    /**
     * Subclasses receive an already resolved project and never see the selection logic.
     */
    abstract LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params);
}
