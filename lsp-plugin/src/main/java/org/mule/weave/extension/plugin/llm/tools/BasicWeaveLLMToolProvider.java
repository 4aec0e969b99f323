/*
 * Provides the plug-in's built-in LLM tools to the tool manager, which gathers the tools of every
 * bound provider. Four of the five tools share the injected workspace service manager.
 */
package org.mule.weave.extension.plugin.llm.tools;

import com.google.inject.Inject;
import java.util.List;
import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateDocumentationTool;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateInputSampleTool;
import org.mule.weave.extension.plugin.llm.tools.impl.GetModuleDocumentation;
import org.mule.weave.extension.plugin.llm.tools.impl.GetProjectMetadataTool;
import org.mule.weave.extension.plugin.llm.tools.impl.RunPreviewTool;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

/**
 * The plug-in's own tools: run a script, create sample data, create documentation, module documentation and
 * project metadata.
 */
public class BasicWeaveLLMToolProvider implements LLMToolProvider {

    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    @Override
    public List<LLMTool> getTools() {
        // Returns a new list of new tool instances on every call, so each lookup by the tool
        // manager builds the tools again. CreateDocumentationTool is the one tool built without
        // the workspace manager.
        return List.of(new RunPreviewTool(workspaceServiceManager), new CreateInputSampleTool(workspaceServiceManager), new CreateDocumentationTool(),
                new GetModuleDocumentation(workspaceServiceManager), new GetProjectMetadataTool(workspaceServiceManager));
    }
}
