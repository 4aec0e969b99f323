/*
 * Implements the run-preview command. It finds the project that owns the given URI and reads the
 * script from that project's virtual file system. It runs the script through the project's preview
 * service, then both pushes the result to the client and returns it. Both services are resolved
 * through providers each time the command runs.
 */
package org.mule.weave.extension.plugin.command;

import com.google.inject.Inject;
import com.google.inject.Provider;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.PreviewResult;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.PreviewService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.editor.VirtualFile;
import scala.Option;

/**
 * `dw.runPreview <uri>`: runs the script on its sample data and sends the result to the client.
 */
public class DefaultWeaveRunPreviewCommandFactory implements WeaveRunPreviewCommandFactory {

    public static final String RUN_PREVIEW = "dw.runPreview";

    @Inject
    private Provider<WorkspaceServiceManager> workspaceServiceManager;
    @Inject
    private Provider<DataWeaveProtocolService> protocolService;

    @Override
    public WeaveCommand create() {
        return new WeaveCommand() {
            @Override
            public String commandId() {
                return RUN_PREVIEW;
            }

            @Override
            public Object execute(org.eclipse.lsp4j.ExecuteCommandParams params) {
                String uri = CommandArguments.argument(params, 0);
                // The URI selects the project kind; a URI no project owns yields an empty Option.
                Option<ProjectKind> projectKind = workspaceServiceManager.get().projectKind(uri);
                VirtualFile file = projectKind.isDefined() ? projectKind.get().vfs().file(uri) : null;
                // Two cases end here: no project owns the URI, or the project's file system has no
                // such file. Both return a failed result rather than throwing.
                if (file == null) {
                    return new PreviewResult(false, null, "The file `" + uri + "` doesn't belong to any project.");
                }
                // Runs the file's current content under its name identifier. The project's
                // unsecureLmToolRunScript setting is passed straight through to the preview
                // service.
                PreviewResult result = projectKind.get().toolingService(PreviewService.class)
                        .runPreview(uri, file.getNameIdentifier(), file.read(), projectKind.get().projectMetadata().settings().unsecureLmToolRunScript());
                // The client is shown the same result object that the command returns.
                protocolService.get().getClient().showPreviewResult(result);
                return result;
            }
        };
    }
}
