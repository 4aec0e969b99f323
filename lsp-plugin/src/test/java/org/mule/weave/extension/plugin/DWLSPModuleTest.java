/*
 * Boots a PlatformHost with the plug-in, connects an LSP4J client to it over two NIO pipes, and
 * checks these end to end: tools, workspace folders, project kinds, diagnostics, text-document
 * requests, sample metadata, agent commands and indexing. start fills the shared host, launcher
 * and capabilities, so every helper that reads them needs start to run first. The Client pushes
 * each published diagnostic into a queue that diagnosticsOf drains. project and write lay out each
 * project inside the temporary folder. Tests that set maven.repo.local clear it in a finally
 * block, so later tests don't resolve from their repository.
 */
package org.mule.weave.extension.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.TypeLiteral;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.dx.platform.api.MuleDXModule;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.host.PlatformHost;
import org.mule.weave.extension.api.component.agent.AgentExecutor;
import org.mule.weave.extension.api.component.agent.AgentExecutorManager;
import org.mule.weave.extension.api.extension.agent.WeaveAgentContributionID;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerID;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.extension.protocol.ToolMetadata;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.Settings;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.agent.commons.dto.AvailableModules;
import org.mule.weave.v2.agent.server.commands.AvailableModulesCommand;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;

/**
 * The plug-in as the platform host loads it, driven over pipes as a client would.
 */
public class DWLSPModuleTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards; every project and repository lives
     * inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The client's thread fills this queue and diagnosticsOf drains it on the test thread; the
     * blocking queue hands items from one thread to the other.
     */
    private final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();
    /**
     * Set by start; projectKind reads its injector.
     */
    private PlatformHost host;
    /**
     * Set by start; its remote proxy serves as both LanguageServer and DataWeaveProtocolService.
     */
    private Launcher<Object> launcher;
    /**
     * What initialize answered, checked later by the text-document test.
     */
    private ServerCapabilities capabilities;

    /**
     * Lists the five tools and runs three of them against the demo project.
     */
    @Test
    public void listsItsToolsAndRunsAScriptOfTheProject() throws Exception {
        File home = project("demo");
        LanguageServer server = start(home);

        Set<String> names = new TreeSet<>();
        // A TreeSet collects the names, so the check doesn't depend on the order the tools arrive
        // in.
        for (ToolMetadata tool : protocol().listTools().get(60, TimeUnit.SECONDS).tools()) {
            names.add(tool.name());
        }
        assertEquals(Set.of("dataweave-run-script-tool", "dataweave-create-sample-data", "dataweave-create-documentation",
                "dataweave-get-module-metadata", "dataweave-get-project-metadata"), names);

        // The content replaces main.dwl's text. payload comes from the playground sample {n: [1,
        // 2, 3]}, so sizeOf gives 3, and twice(2) from demo::Lib gives 4.
        ExecuteToolResult run = execute("dataweave-run-script-tool", Map.of("url", script(home).toURI().toString(),
                "content", "%dw 2.0\nimport * from demo::Lib\noutput application/json\n---\n{size: sizeOf(payload.n), t: twice(2)}"));
        // If the run fails, its messages explain why.
        assertTrue(String.join("\n", run.messages()), run.success());
        // Whitespace is removed, so the check doesn't depend on how the JSON is laid out.
        assertEquals("{\"size\":3,\"t\":4}", run.messages()[0].replaceAll("\\s", ""));

        // Each parameter is a row of the table.
        ExecuteToolResult documentation = execute("dataweave-create-documentation", Map.of("documentation", "Prices",
                "parameters", List.of(Map.of("name", "price", "typeExpression", "Number", "documentation", "The price"),
                        Map.of("name", "rate", "typeExpression", "Number", "documentation", "The rate")),
                "example", Map.of("code", "price(1, 2)", "output", "2", "documentation", "Two")));
        // Each parameter gives a row of name, type expression and documentation.
        assertTrue(documentation.messages()[0].contains("* | price | Number | The price\n* | rate | Number | The rate\n"));

        // An unknown tool answers with success false instead of failing the request.
        assertFalse(execute("no-such-tool", Map.of()).success());
    }

    /**
     * Adds, removes and re-adds workspace folders, then checks their project kinds, their tools
     * and the first project's agent.
     */
    @Test
    public void aFolderAddedLaterIsAProjectFoundByItsFolderUriAndARemovedOneStops() throws Exception {
        File first = project("first");
        File added = project("added");
        LanguageServer server = start(first);
        // The first project's agent is kept so that, after its folder goes, the test can show it
        // no longer runs commands.
        AgentExecutor agent = projectKind(first).project().getComponent(AgentExecutorManager.class).get().getExecutorOf(new WeaveAgentContributionID("none"));
        // While the folder is open, the agent answers.
        agent.execute(AvailableModulesCommand.NAME(), null);

        // The folder's URI as a client sends it (without the trailing slash).
        String addedUri = "file://" + added.getPath();
        server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(new WorkspaceFoldersChangeEvent(
                List.of(new WorkspaceFolder(addedUri, "added")), List.of())));
        // The URI has no trailing slash, yet the added project's metadata comes back.
        ExecuteToolResult metadata = execute("dataweave-get-project-metadata", Map.of("url", addedUri));
        assertTrue(String.join("\n", metadata.messages()), metadata.success());
        assertTrue(metadata.messages()[0].contains(new File(added, "src/main/dw").toURI().toString()));
        // The first project still answers to its File.toURI form, which ends in a slash.
        assertTrue(execute("dataweave-get-project-metadata", Map.of("url", first.toURI().toString())).messages()[0]
                .contains(new File(first, "src/main/dw").toURI().toString()));

        server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(new WorkspaceFoldersChangeEvent(
                List.of(), List.of(new WorkspaceFolder("file://" + first.getPath(), "first")))));
        // With no url, the tool still succeeds after the first folder is removed.
        assertTrue(execute("dataweave-get-project-metadata", Map.of()).success());
        // The removed folder no longer has a project kind.
        assertTrue(host.injector().getInstance(WorkspaceServiceManager.class).projectKind(first.toURI().toString()).isEmpty());
        // The removed project's agent now throws.
        assertThrows(Exception.class, () -> agent.execute(AvailableModulesCommand.NAME(), null));

        // Added back, its kind starts again with a new agent that its tools use.
        server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(new WorkspaceFoldersChangeEvent(
                List.of(new WorkspaceFolder("file://" + first.getPath(), "first")), List.of())));
        // Running a script of the re-added project shows that the tools reach the new agent: the
        // sample's three numbers give 3.
        ExecuteToolResult run = execute("dataweave-run-script-tool", Map.of("url", script(first).toURI().toString(), "content", "%dw 2.0\noutput application/json\n---\nsizeOf(payload.n)"));
        assertEquals(String.join("\n", run.messages()), "3", run.messages()[0].trim());
    }

    /**
     * Starts five folders in one workspace, each with a different marker file or none.
     */
    @Test
    public void eachFolderGetsTheKindItsMarkerNames() throws Exception {
        File sfdx = folder.newFolder("sfdx");
        write(new File(sfdx, "sfdx-project.json"), "{}");
        File bat = folder.newFolder("bat");
        write(new File(bat, "bat.yaml"), "suite: x");
        File spell = folder.newFolder("spell");
        write(new File(spell, "spell.yaml"), "name: x");
        // With no marker file, this folder gets the default kind.
        File plain = folder.newFolder("plain");
        File library = folder.newFolder("library");
        // The packaging dw-library is what gives this folder the library kind.
        write(new File(library, "pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>library</artifactId>"
                + "<version>1.0</version><packaging>dw-library</packaging></project>");
        start(sfdx, bat, spell, plain, library);

        Map<String, String> kinds = new HashMap<>();
        for (File home : List.of(sfdx, bat, spell, plain, library)) {
            String kind = projectKind(home).toString();
            // The kind name is cut out of the kind's toString. 17 is the length of
            // projectKindName=' so for ...projectKindName='sfdx'} the text between that prefix and
            // the last quote is sfdx.
            kinds.put(home.getName(), kind.substring(kind.indexOf("projectKindName='") + 17, kind.lastIndexOf('\'')));
        }
        assertEquals(Map.of("sfdx", "sfdx", "bat", "bat", "spell", "spell", "plain", "default", "library", "dw-library"), kinds);
        // The Maven structure: src/main/dw (and src/main/java) as the main sources of the module.
        assertEquals(new File(library, "src/main/dw"), projectKind(library).structure().modules()[0].roots()[0].defaultSourceFolder());
    }

    /**
     * A syntax error gives one diagnostic on its line, and fixing the text clears it.
     */
    @Test
    public void anOpenScriptWithAnErrorGetsADiagnosticUntilFixed() throws Exception {
        File home = project("demo");
        LanguageServer server = start(home);
        String uri = new File(home, "src/main/dw/bad.dwl").toURI().toString();
        // The object has no value after a: on its third line.
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "dataweave", 1, "%dw 2.0\n---\n{a: }")));
        PublishDiagnosticsParams published = diagnosticsOf("bad.dwl");
        assertEquals(1, published.getDiagnostics().size());
        assertEquals(2, published.getDiagnostics().get(0).getRange().getStart().getLine());

        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent("%dw 2.0\n---\n{a: 1}"))));
        // The fixed text publishes an empty list rather than nothing at all.
        assertEquals(List.of(), diagnosticsOf("bad.dwl").getDiagnostics());
    }

    /**
     * Builds a local Maven repository that holds the runtime artifact with dw::Core, then runs
     * every text-document request on an open script.
     */
    @Test
    public void theTextDocumentRequestsOfAnOpenScript() throws Exception {
        File home = project("demo");
        // The doc comment sits on the same line as the function, so twice starts at column 24: 20
        // characters of comment and space, then fun and a space.
        write(new File(home, "src/main/dw/demo/Lib.dwl"), "/** Doubles *n*. */ fun twice(n: Number): Number = n * 2\n");
        // The project's libraries: the runtime artifact, with its dw::Core, in a local repository.
        File runtime = new File(folder.newFolder("repository"), "org/mule/weave/runtime/" + Settings.RUNTIME_VERSION() + "/runtime-" + Settings.RUNTIME_VERSION());
        // The runtime's pom, in the standard repository layout: group folders, artifactId,
        // version, then the file named artifactId-version.
        write(new File(runtime.getPath() + ".pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>org.mule.weave</groupId><artifactId>runtime</artifactId>"
                + "<version>" + Settings.RUNTIME_VERSION() + "</version></project>");
        try (java.util.zip.ZipOutputStream jar = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(runtime.getPath() + ".jar"))) {
            jar.putNextEntry(new java.util.zip.ZipEntry("dw/Core.dwl"));
            // dw/Core.dwl is copied from the test's class path.
            jar.write(getClass().getClassLoader().getResourceAsStream("dw/Core.dwl").readAllBytes());
        }
        // Points resolution at the temporary repository; the finally block clears the property so
        // other tests don't inherit it.
        System.setProperty("maven.repo.local", folder.getRoot() + "/repository");
        try {
            requestsOfAnOpenScript(home, start(home).getTextDocumentService());
        } finally {
            System.clearProperty("maven.repo.local");
        }
    }

    private void requestsOfAnOpenScript(File home, TextDocumentService documents) throws Exception {
        // Every provider that the later requests use must be on, and completion must be offered.
        assertTrue(capabilities.getHoverProvider().getLeft() && capabilities.getDefinitionProvider().getLeft() && capabilities.getReferencesProvider().getLeft()
                && capabilities.getRenameProvider().getLeft() && capabilities.getDocumentSymbolProvider().getLeft()
                && capabilities.getDocumentFormattingProvider().getLeft() && capabilities.getCompletionProvider() != null);
        String uri = script(home).toPath().toUri().toString();
        TextDocumentIdentifier document = new TextDocumentIdentifier(uri);
        String text = "%dw 2.0\nimport * from demo::Lib\nvar  total = twice( 1 )\ntype T = String\noutput application/json\n---\n{a: twice(total),b:total}";
        documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "dataweave", 1, text)));

        // Column 5 lies inside twice, so the definition is the name in Lib.dwl at columns 24 to
        // 29.
        Location twice = documents.definition(new DefinitionParams(document, new Position(6, 5))).get().getLeft().get(0);
        assertEquals(new File(home, "src/main/dw/demo/Lib.dwl").toPath().toUri() + " " + new Range(new Position(0, 24), new Position(0, 29)), twice.getUri() + " " + twice.getRange());
        List<Range> uses = List.of(new Range(new Position(6, 10), new Position(6, 15)), new Range(new Position(6, 19), new Position(6, 24)));
        assertEquals(uses, documents.references(new ReferenceParams(document, new Position(2, 6), new ReferenceContext(true))).get()
                .stream().map(Location::getRange).collect(Collectors.toList()));
        // Renaming from a use edits both uses and then the declaration.
        List<TextEdit> renamed = documents.rename(new RenameParams(document, new Position(6, 12), "sum2")).get().getChanges().get(uri);
        assertEquals(List.of(new TextEdit(uses.get(0), "sum2"), new TextEdit(uses.get(1), "sum2"), new TextEdit(new Range(new Position(2, 5), new Position(2, 10)), "sum2")), renamed);
        // The type directive is reported as a Class symbol; the import and output directives give
        // no symbol.
        assertEquals(List.of("total Variable", "T Class"), documents.documentSymbol(new DocumentSymbolParams(document)).get().stream()
                .map(symbol -> symbol.getLeft().getName() + " " + symbol.getLeft().getKind()).collect(Collectors.toList()));
        // Indents by two spaces, using spaces rather than tabs.
        DocumentFormattingParams formatting = new DocumentFormattingParams(document, new FormattingOptions(2, true));
        assertEquals(List.of(new TextEdit(new Range(new Position(0, 0), new Position(6, 25)), "%dw 2.0\nimport * from demo::Lib\nvar total = twice(1)\n"
                + "type T = String\noutput application/json\n---\n{\n  a: twice(total),\n  b: total\n}")), documents.formatting(formatting).get());
        // Markdown text, not a code block.
        assertEquals("**Expression Type**: Number", documents.hover(new HoverParams(document, new Position(6, 12))).get().getContents().getLeft().get(0).getLeft());
        // Hovering the function name gives its documentation as the second item, with *n* turned
        // into **n**.
        assertEquals("Doubles **n**.", documents.hover(new HoverParams(document, new Position(6, 5))).get().getContents().getLeft().get(1).getLeft());
        // Lines that end in CRLF.
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2), List.of(new TextDocumentContentChangeEvent(text.replace("\n", "\r\n")))));
        // With CRLF line endings, the same line and column still find the expression.
        assertEquals("**Expression Type**: Number", documents.hover(new HoverParams(document, new Position(6, 12))).get().getContents().getLeft().get(0).getLeft());

        // dw::Core comes with the libraries, once resolved.
        String upper = text.replace("b:total}", "b:total, c: upp}");
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2), List.of(new TextDocumentContentChangeEvent(upper))));
        // Completion is polled every 200 ms for up to 60 seconds, since upper appears only after
        // the libraries resolve.
        long deadline = System.currentTimeMillis() + 60000;
        while (!completion(documents, uri, 6, 32).contains("upper")) {
            assertTrue("no `upper` after `upp`", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        // With tw in place of upp, column 31 sits just after tw.
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 3), List.of(new TextDocumentContentChangeEvent(upper.replace("upp}", "tw}")))));
        // The first item offered is the imported twice.
        CompletionItem item = documents.completion(new CompletionParams(document, new Position(6, 31))).get().getRight().getItems().get(0);
        // The item has the label, the signature as detail, a call with the parameter's name as
        // insert text, and the documentation in Markdown.
        assertEquals("twice (n: Number) -> Number twice(n) Doubles **n**.", item.getLabel() + " " + item.getDetail() + " " + item.getInsertText() + " " + item.getDocumentation().getLeft());
        // Column 7 of the output line is where the MIME type begins, so the data formats are
        // offered there.
        assertTrue(completion(documents, uri, 4, 7).containsAll(List.of("application/json", "application/csv")));

        // A script that fails to parse, with a comment on its second line.
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 4), List.of(new TextDocumentContentChangeEvent("%dw 2.0\n// a comment\n---\n{a: }"))));
        // Formatting this script changes nothing.
        assertEquals(List.of(), documents.formatting(formatting).get());
        // Inside the comment, completion offers nothing.
        assertEquals(List.of(), completion(documents, uri, 1, 6));
        assertNull(documents.hover(new HoverParams(document, new Position(9, 0))).get());
    }

    /**
     * The labels of the items that completion offers at a position.
     */
    private static List<String> completion(TextDocumentService documents, String uri, int line, int character) throws Exception {
        return documents.completion(new CompletionParams(new TextDocumentIdentifier(uri), new Position(line, character))).get().getRight().getItems()
                .stream().map(CompletionItem::getLabel).collect(Collectors.toList());
    }

    /**
     * Checks the project's virtual files, the metadata inferred from a sample, and a command run
     * by the project's agent.
     */
    @Test
    public void sampleMetadataAndAgentCommandsOfAProject() throws Exception {
        File home = project("demo");
        start(home);
        Project project = projectKind(home).project();

        ProjectVirtualFileSystemService files = project.getComponent(ProjectVirtualFileSystemService.class).get();
        // A URL outside the project has no virtual file.
        assertNull(files.getVirtualFile(folder.getRoot().toURI() + "elsewhere.dwl"));
        ContextMetadata metadata = project.getComponent(WeaveSampleBasedMetadataProviderService.class).get()
                .metadata(files.getVirtualFile(script(home).toURI().toString())).get();
        // The payload type is inferred from samples/main/playground/inputs/payload.json.
        assertEquals("{n: Array<Number>}", metadata.getInputMetadata().getInputs().get("payload").toString());

        // The project's agent answers with the module loaders it has (the runtime registers no named one).
        Object modules = project.getComponent(AgentExecutorManager.class).get()
                .getExecutorOf(new WeaveAgentContributionID("none")).execute(AvailableModulesCommand.NAME(), null);
        assertEquals(0, ((AvailableModules) modules).modules().length);
    }

    /**
     * Waits until the extension's indexer has found twice and the indexing events have been
     * logged.
     */
    @Test
    public void theIndexHoldsTheTopLevelFunctionsOfEachExtension() throws Exception {
        File home = project("demo");
        // The log is captured before start, so the events of the first indexing are kept.
        java.io.ByteArrayOutputStream log = captureLog();
        start(home);
        IndexService index = projectKind(home).project().getComponent(IndexService.class).get();
        // A single 30-second deadline covers both waits.
        long deadline = System.currentTimeMillis() + 30000;
        // The partition may not exist until indexing has begun, hence the null check before the
        // lookup.
        while (index.partitionOf(FunctionsIndexer.ID) == null || !index.partitionOf(FunctionsIndexer.ID).get("twice").isPresent()) {
            assertTrue("the index has no `twice`", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // The value is the URL of the file that declares the function.
        assertTrue(index.partitionOf(FunctionsIndexer.ID).get("twice").get().endsWith("src/main/dw/demo/Lib.dwl"));
        while (!log.toString().contains("[DataWeave] IndexingFinishedEvent")) {
            assertTrue("indexing didn't finish", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        assertTrue(log.toString().contains("[DataWeave] IndexingStartedEvent"));
    }

    /**
     * What the host logs from now on: the platform's bus (the stand-in) writes each event there, on standard error.
     */
    private static java.io.ByteArrayOutputStream captureLog() {
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // Each byte goes both to the former standard error and to the buffer, so the output stays
        // visible while the tests read the buffer.
        System.setErr(new java.io.PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true));
        return log;
    }

    /**
     * A dw-library project whose pom names one artifact that the local repository has and one it
     * doesn't. Checks its diagnostics and its indexing as the pom changes.
     */
    @Test
    public void aLibraryProjectResolvesItsDependenciesFromTheLocalRepository() throws Exception {
        File repository = folder.newFolder("repository");
        // org.example:lib:1.0 in the repository layout, with a jar holding example/Util.dwl, which
        // defines shout.
        File artifact = new File(repository, "org/example/lib/1.0/lib-1.0");
        write(new File(artifact.getPath() + ".pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId><artifactId>lib</artifactId><version>1.0</version></project>");
        try (java.util.zip.ZipOutputStream jar = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(artifact.getPath() + ".jar"))) {
            jar.putNextEntry(new java.util.zip.ZipEntry("example/Util.dwl"));
            jar.write("%dw 2.0\nfun shout(s: String) = upper(s)\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        File library = folder.newFolder("library");
        File pom = new File(library, "pom.xml");
        String lib = "<dependency><groupId>org.example</groupId><artifactId>lib</artifactId><version>1.0</version></dependency>";
        // nope:nope is not in the repository, so resolving it fails.
        String nope = "<dependency><groupId>nope</groupId><artifactId>nope</artifactId><version>1.0</version></dependency>";
        String project = "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>library</artifactId><version>1.0</version>"
                + "<packaging>dw-library</packaging><dependencies>" + lib + nope + "</dependencies></project>";
        write(pom, project);
        // Resolution then uses only this repository; the finally block clears the property.
        System.setProperty("maven.repo.local", repository.getPath());
        try {
            java.io.ByteArrayOutputStream log = captureLog();
            LanguageServer server = start(library);
            // The pom gets a diagnostic that names the missing artifact.
            assertTrue(diagnosticsOf("pom.xml", "nope:nope").getDiagnostics().get(0).getMessage().contains("Could not find artifact nope:nope"));
            IndexService index = projectKind(library).project().getComponent(IndexService.class).get();
            long deadline = System.currentTimeMillis() + 30000;
            // Waits until shout, which only lib's jar declares, is indexed.
            while (index.partitionOf(FunctionsIndexer.ID) == null || !index.partitionOf(FunctionsIndexer.ID).get("shout").isPresent()) {
                assertTrue("the library's `shout` isn't indexed", System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
            // Its URL points into the jar: the jar's path, then !/ and the entry.
            assertTrue(index.partitionOf(FunctionsIndexer.ID).get("shout").get().endsWith("lib-1.0.jar!/example/Util.dwl"));

            // Saved twice as it resolves: the second save is served too. Without lib, and with nope in a range of
            // versions that the repository doesn't have, collecting the dependencies fails and says why.
            diagnostics.clear();
            save(server, pom, project);
            diagnosticsOf("pom.xml", "nope:nope");
            // lib is dropped, and nope now asks for any version from 2.0 up.
            save(server, pom, project.replace(lib, "").replace(nope, nope.replace("1.0", "[2.0,)")));
            // Exactly one diagnostic reports why collecting the dependencies failed.
            assertEquals(1, diagnosticsOf("pom.xml", "No versions available for nope:nope:jar:[2.0,)").getDiagnostics().size());
            // Its library leaves the index, and each indexing that started finishes.
            String started = "IndexingStartedEvent(" + library + ")";
            // The log text of this library's finished indexing, counted against the started one.
            String finished = "IndexingFinishedEvent(" + library + ")";
            // Splitting with limit -1 keeps trailing empty pieces, so each count is the number of
            // occurrences plus one. Two starts and two finishes give 3 pieces each, and equal
            // counts mean every indexing that started also finished.
            while (index.partitionOf(FunctionsIndexer.ID).get("shout").isPresent() || log.toString().split(java.util.regex.Pattern.quote(started), -1).length
                    != log.toString().split(java.util.regex.Pattern.quote(finished), -1).length) {
                // This wait is allowed 30 seconds past the first deadline.
                assertTrue("`shout` stays, or an indexing never finishes", System.currentTimeMillis() < deadline + 30000);
                Thread.sleep(100);
            }
        } finally {
            System.clearProperty("maven.repo.local");
        }
    }

    /**
     * Contributes an indexer of the top-level functions: name to url.
     */
    public static class IndexerModule extends MuleDXModule {
        /**
         * Binds FunctionsIndexer into the set of IndexerExtension contributions.
         */
        @Override
        protected void configure() {
            Multibinder.newSetBinder(binder(), new TypeLiteral<IndexerExtension<?, ?>>() {}).addBinding().to(FunctionsIndexer.class);
        }
    }

    public static class FunctionsIndexer implements IndexerExtension<String, String> {
        /**
         * The key under which the index service keeps this indexer's partition.
         */
        static final IndexerID<String, String> ID = new IndexerID<>("functions");

        @Override
        public IndexerID<String, String> id() {
            return ID;
        }

        /**
         * Maps the name of each top-level function to the file's URL; a name declared twice in one
         * file appears once.
         */
        @Override
        public Map<String, String> index(String url, DWAstNode node) {
            Map<String, String> functions = new HashMap<>();
            collect(node, url, functions);
            return functions;
        }

        /**
         * Walks the tree depth first. A FunctionDirectiveNode records its first child's literal as
         * the name and isn't entered, and a FunctionNode's subtree is skipped, so functions
         * declared inside bodies aren't listed.
         */
        private void collect(DWAstNode node, String url, Map<String, String> functions) {
            for (DWAstNode child : node.getChildren()) {
                if (child.getKind().equals("FunctionDirectiveNode")) {
                    functions.put(child.getChildren()[0].getLiteralValue(), url);
                } else if (!child.getKind().equals("FunctionNode")) {
                    collect(child, url, functions);
                }
            }
        }

        @Override
        public boolean accept(Project project) {
            // Accepts every project for indexing.
            return true;
        }
    }

    /**
     * The demo project: demo::Lib with twice, a main.dwl that outputs payload, and the playground
     * sample {"n": [1, 2, 3]} as payload.
     */
    private File project(String name) throws Exception {
        File home = folder.newFolder(name);
        write(new File(home, "src/main/dw/demo/Lib.dwl"), "%dw 2.0\n/** Doubles n */\nfun twice(n: Number): Number = n * 2\n");
        write(script(home), "%dw 2.0\noutput application/json\n---\npayload\n");
        write(new File(home, "samples/main/playground/inputs/payload.json"), "{\"n\": [1, 2, 3]}");
        return home;
    }

    /**
     * The main.dwl script that the tools run and the requests open.
     */
    private static File script(File home) {
        return new File(home, "src/main/dw/main.dwl");
    }

    /**
     * Starts a new host on each call with the given folders as the workspace, and completes the
     * initialize handshake.
     */
    private LanguageServer start(File... homes) throws Exception {
        // Resolution stays in the local repository; pipes that outlive the threads writing to them.
        System.setProperty("dx.maven.offline", "true");
        // toHost carries the client's requests to the host; toClient carries the replies and
        // notifications back.
        Pipe toHost = Pipe.open();
        Pipe toClient = Pipe.open();
        InputStream hostIn = Channels.newInputStream(toHost.source());
        OutputStream clientOut = Channels.newOutputStream(toHost.sink());
        InputStream clientIn = Channels.newInputStream(toClient.source());
        OutputStream hostOut = Channels.newOutputStream(toClient.sink());
        // The host starts with no extra paths and an empty option.
        host = new PlatformHost(scala.collection.JavaConverters.asScalaBuffer(new ArrayList<java.nio.file.Path>()).toSeq(), scala.Option.empty());
        host.serve(hostIn, hostOut);
        // One proxy serves both remote interfaces, so protocol() can cast it to
        // DataWeaveProtocolService.
        launcher = new Launcher.Builder<Object>().setLocalService(new Client()).setRemoteInterfaces(List.of(LanguageServer.class, DataWeaveProtocolService.class))
                .setClassLoader(getClass().getClassLoader()).setInput(clientIn).setOutput(clientOut).create();
        // Reads the host's messages on a thread of its own.
        launcher.startListening();
        LanguageServer server = (LanguageServer) launcher.getRemoteProxy();
        InitializeParams initialize = new InitializeParams();
        initialize.setWorkspaceFolders(java.util.Arrays.stream(homes).map(home -> new WorkspaceFolder(home.toURI().toString(), home.getName())).collect(Collectors.toList()));
        // Waits up to 60 seconds; the capabilities are kept for the text-document test.
        capabilities = server.initialize(initialize).get(60, TimeUnit.SECONDS).getCapabilities();
        // dw.build must be offered before the handshake finishes.
        assertTrue(capabilities.getExecuteCommandProvider().getCommands().contains("dw.build"));
        // Sent last, after the initialize reply, as the LSP handshake requires.
        server.initialized(new InitializedParams());
        return server;
    }

    private ProjectKind projectKind(File home) {
        // Throws NoSuchElementException when the URI has no project kind; the URI is in File.toURI
        // form, with its trailing slash.
        return host.injector().getInstance(WorkspaceServiceManager.class).projectKind(home.toURI().toString()).get();
    }

    private DataWeaveProtocolService protocol() {
        return (DataWeaveProtocolService) launcher.getRemoteProxy();
    }

    private ExecuteToolResult execute(String tool, Map<String, Object> arguments) throws Exception {
        // A tool run may take up to 120 seconds.
        return protocol().executeTool(new ExecuteToolRequest(tool, arguments)).get(120, TimeUnit.SECONDS);
    }

    private PublishDiagnosticsParams diagnosticsOf(String fileName) throws Exception {
        // Any next diagnostics of the file.
        return diagnosticsOf(fileName, "");
    }

    /**
     * The next diagnostics of the file that say the text (any when empty).
     */
    private PublishDiagnosticsParams diagnosticsOf(String fileName, String text) throws Exception {
        // Diagnostics for other files, or without the text, are taken off the queue and dropped.
        // Each poll waits up to 30 seconds, and a timeout fails the test.
        while (true) {
            PublishDiagnosticsParams published = diagnostics.poll(30, TimeUnit.SECONDS);
            assertTrue("no diagnostics for " + fileName, published != null);
            // The text is searched for in the whole params' toString, messages included.
            if (published.getUri().endsWith(fileName) && (text.isEmpty() || published.toString().contains(text))) {
                return published;
            }
        }
    }

    private static void save(LanguageServer server, File file, String content) throws Exception {
        write(file, content);
        // The watched-file event uses the Path URI form.
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(file.toPath().toUri().toString(), FileChangeType.Changed))));
    }

    private static void write(File file, String content) throws Exception {
        // Creates any missing parent folders; writeString writes the text as UTF-8.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /**
     * Records published diagnostics and ignores telemetry, messages and logs; showMessageRequest
     * returns null.
     */
    private class Client implements LanguageClient {
        public void telemetryEvent(Object object) {
        }

        public void publishDiagnostics(PublishDiagnosticsParams published) {
            diagnostics.add(published);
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
