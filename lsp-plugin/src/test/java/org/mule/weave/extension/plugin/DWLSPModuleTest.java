package org.mule.weave.extension.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.dx.platform.host.PlatformHost;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.extension.protocol.ToolMetadata;

/**
 * The plug-in as the platform host loads it, driven over piped streams as a client would.
 */
public class DWLSPModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsItsToolsAndRunsAScriptOfTheProject() throws Exception {
        File home = folder.newFolder("demo");
        write(new File(home, "src/main/dw/demo/Lib.dwl"), "%dw 2.0\n/** Doubles n */\nfun twice(n: Number): Number = n * 2\n");
        write(new File(home, "src/main/dw/main.dwl"), "%dw 2.0\noutput application/json\n---\npayload\n");
        write(new File(home, "samples/main/playground/inputs/payload.json"), "{\"n\": [1, 2, 3]}");

        LanguageServer server = connect();
        InitializeParams initialize = new InitializeParams();
        initialize.setWorkspaceFolders(List.of(new WorkspaceFolder(home.toURI().toString(), "demo")));
        assertTrue(server.initialize(initialize).get(60, TimeUnit.SECONDS).getCapabilities().getExecuteCommandProvider().getCommands().contains("dw.build"));
        server.initialized(new InitializedParams());

        Set<String> names = new TreeSet<>();
        for (ToolMetadata tool : protocol().listTools().get(60, TimeUnit.SECONDS).tools()) {
            names.add(tool.name());
        }
        assertEquals(Set.of("dataweave-run-script-tool", "dataweave-create-sample-data", "dataweave-create-documentation",
                "dataweave-get-module-metadata", "dataweave-get-project-metadata"), names);

        ExecuteToolResult run = execute("dataweave-run-script-tool", Map.of("url", new File(home, "src/main/dw/main.dwl").toURI().toString(),
                "content", "%dw 2.0\nimport * from demo::Lib\noutput application/json\n---\n{size: sizeOf(payload.n), t: twice(2)}"));
        assertTrue(String.join("\n", run.messages()), run.success());
        assertEquals("{\"size\":3,\"t\":4}", run.messages()[0].replaceAll("\\s", ""));

        assertFalse(execute("no-such-tool", Map.of()).success());
    }

    private Launcher<Object> launcher;

    private LanguageServer connect() throws Exception {
        // Resolution stays in the local repository; pipes that outlive the threads writing to them.
        System.setProperty("dx.maven.offline", "true");
        Pipe toHost = Pipe.open();
        Pipe toClient = Pipe.open();
        InputStream hostIn = Channels.newInputStream(toHost.source());
        OutputStream clientOut = Channels.newOutputStream(toHost.sink());
        InputStream clientIn = Channels.newInputStream(toClient.source());
        OutputStream hostOut = Channels.newOutputStream(toClient.sink());
        PlatformHost host = new PlatformHost(scala.collection.JavaConverters.asScalaBuffer(new java.util.ArrayList<java.nio.file.Path>()).toSeq(), scala.Option.empty());
        host.serve(hostIn, hostOut);
        launcher = new Launcher.Builder<Object>().setLocalService(new NoOpClient()).setRemoteInterfaces(List.of(LanguageServer.class, DataWeaveProtocolService.class))
                .setClassLoader(getClass().getClassLoader()).setInput(clientIn).setOutput(clientOut).create();
        launcher.startListening();
        return (LanguageServer) launcher.getRemoteProxy();
    }

    private DataWeaveProtocolService protocol() {
        return (DataWeaveProtocolService) launcher.getRemoteProxy();
    }

    private ExecuteToolResult execute(String tool, Map<String, Object> arguments) throws Exception {
        return protocol().executeTool(new ExecuteToolRequest(tool, arguments)).get(120, TimeUnit.SECONDS);
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    private static class NoOpClient implements LanguageClient {
        public void telemetryEvent(Object object) {
        }

        public void publishDiagnostics(org.eclipse.lsp4j.PublishDiagnosticsParams diagnostics) {
        }

        public void showMessage(org.eclipse.lsp4j.MessageParams messageParams) {
        }

        public java.util.concurrent.CompletableFuture<org.eclipse.lsp4j.MessageActionItem> showMessageRequest(org.eclipse.lsp4j.ShowMessageRequestParams requestParams) {
            return null;
        }

        public void logMessage(org.eclipse.lsp4j.MessageParams message) {
        }
    }
}
