/*
 * Bridges DataWeave protocol tool requests to LLMToolManager: listTools and executeTool each run
 * off the calling thread through CompletableFuture.supplyAsync and convert the manager's results
 * into protocol result objects. The client passed to connect is held inside a delegate created
 * when the service is built, so getClient returns that same delegate whether or not a client has
 * connected yet. The tool manager is field-injected, so both tool methods depend on injection
 * having happened before they run.
 */
package org.mule.weave.extension.plugin.protocol;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletableFuture;

import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.plugin.llm.tools.LLMToolManager;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClientDelegate;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.extension.protocol.ListToolResult;
import org.mule.weave.lsp.extension.protocol.ToolConfirmation;
import org.mule.weave.lsp.extension.protocol.ToolDescription;
import org.mule.weave.lsp.extension.protocol.ToolMetadata;

@Singleton
public class DefaultDataWeaveProtocolService implements DataWeaveProtocolService, ClientAware<DataWeaveProtocolClient> {

    /**
     * Created eagerly and not reassigned in this class; connect forwards the real client into this
     * delegate instead of replacing it.
     */
    private DataWeaveProtocolClientDelegate client = new DataWeaveProtocolClientDelegate();

    @Inject
    private LLMToolManager toolManager;

    @Override
    public void connect(DataWeaveProtocolClient client) {
        this.client.connect(client);
    }

    @Override
    public DataWeaveProtocolClient getClient() {
        return client;
    }

    @Override
    public CompletableFuture<ExecuteToolResult> executeTool(ExecuteToolRequest params) {
        // With no executor argument, supplyAsync runs on the common ForkJoinPool, and any
        // exception thrown by the tool manager completes the returned future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            // The manager takes the arguments first and the tool name second, the reverse of the
            // request's usual reading order.
            final LLMToolResponse run = toolManager.execute(params.toolArgs(), params.toolName());
            // The response messages are copied into a String array and the success flag is passed
            // through unchanged.
            return new ExecuteToolResult(run.messages().toArray(String[]::new), run.success());
        });
    }

    @Override
    public CompletableFuture<ListToolResult> listTools() {
        return CompletableFuture.supplyAsync(() -> {
            final ToolMetadata[] listToolResult = toolManager.getTools().map(tool -> {
                final LLMToolDescription llmToolDescription = tool.actionDescription();
                final ToolConfirmation toolConfirmation = llmToolDescription.confirmation().map(d -> {
                    // The confirmation's single message fills both fields of ToolConfirmation; a
                    // tool without a confirmation gets null here.
                    return new ToolConfirmation(d.message(), d.message());
                }).orElse(null);
                // A missing action message becomes null rather than an empty string.
                final ToolDescription toolDescription = new ToolDescription(llmToolDescription.actionMessage().orElse(null), toolConfirmation);
                return new ToolMetadata(tool.name(), toolDescription);
            }).toArray(ToolMetadata[]::new);
            return new ListToolResult(listToolResult);
        });
    }
}
