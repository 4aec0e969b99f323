/*
 * Exposes the create-input-sample LLM tool as a workspace command. The command's positional
 * arguments are mapped to the named parameters the tool reads, and the tool's messages become the
 * command's result.
 */
package org.mule.weave.extension.plugin.command;

import com.google.inject.Inject;
import com.google.inject.Provider;
import java.util.HashMap;
import java.util.Map;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateInputSampleTool;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

/**
 * `dw.createInputSample <uri> <name> <content> [extension]`: writes a sample input of the script.
 */
public class DefaultWeaveCreateInputSampleCommandFactory implements WeaveCreateInputSampleCommandFactory {

    public static final String CREATE_INPUT_SAMPLE = "dw.createInputSample";

    /**
     * Resolved through a provider at execution time, so the workspace manager need not exist when
     * the factory is built.
     */
    @Inject
    private Provider<WorkspaceServiceManager> workspaceServiceManager;

    @Override
    public WeaveCommand create() {
        return new WeaveCommand() {
            @Override
            public String commandId() {
                return CREATE_INPUT_SAMPLE;
            }

            @Override
            public Object execute(org.eclipse.lsp4j.ExecuteCommandParams params) {
                // Positional order is url, name, content, then extension. An argument the client
                // left out is stored as a null entry, because CommandArguments returns null past
                // the end of the list.
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("url", CommandArguments.argument(params, 0));
                arguments.put("name", CommandArguments.argument(params, 1));
                arguments.put("content", CommandArguments.argument(params, 2));
                arguments.put("extension", CommandArguments.argument(params, 3));
                // Builds a new tool on each call. Only the response messages reach the caller, not
                // the success flag.
                return new CreateInputSampleTool(workspaceServiceManager.get()).execute(new LLMToolParams(arguments)).messages();
            }
        };
    }
}
