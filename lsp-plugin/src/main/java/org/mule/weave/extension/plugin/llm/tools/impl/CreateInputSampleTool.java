/*
 * Implements a language-model tool that writes caller-supplied sample input text into the
 * playground scenario's inputs folder for a DataWeave file. execute turns the url parameter into a
 * URL string, finds the owning project kind through the workspace service manager, and resolves
 * the file in that project's virtual file system. It then asks the scenario manager for the sample
 * data folder and its "playground" scenario, creates the inputs folder, checks that the target
 * path stays inside it, and writes the content as UTF-8. Lookup and write failures come back as
 * responses with a message and a false success flag rather than as exceptions.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;
import org.mule.weave.v2.editor.VirtualFile;

import scala.Option;

public class CreateInputSampleTool implements LLMTool {

    public static final String DATAWEAVE_CREATE_SAMPLE_DATA = "dataweave-create-sample-data";
    private final WorkspaceServiceManager workspaceServiceManager;

    public CreateInputSampleTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    /**
     * Text that parses as a URL is kept as a URL string; anything else is treated as a file path
     * and turned into a file URI, so "/tmp/a.dwl" becomes "file:/tmp/a.dwl". A null value becomes
     * the text "null" through String.valueOf, takes the path branch and resolves against the
     * working directory.
     */
    private static String toValidUrl(Object value) {
        String url = String.valueOf(value);
        String fileUrl;
        try {
            fileUrl = new URL(url).toString();
        } catch (MalformedURLException e) {
            File file = new File(url);
            fileUrl = file.toURI().toString();
        }
        return fileUrl;
    }

    @Override
    public String name() {
        return DATAWEAVE_CREATE_SAMPLE_DATA;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Creating DataWeave sample data..."), Optional.of(new LLMToolConfirmation("Do you want to create dataweave sample data?", "This tool create sample data for the  script")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        String fileUrl = toValidUrl(params.<String>stringParam("url"));
        String name = params.stringParam("name");
        String content = params.stringParam("content");
        // The extension defaults to json, so a name of "order" with no extension gives
        // "order.json".
        String extension = params.getStringParam("extension").orElse("json");
        Option<ProjectKind> maybeProjectKind = workspaceServiceManager.projectKind(fileUrl);
        LLMToolResponse callToolResult;
        if (maybeProjectKind.isDefined()) {
            ProjectKind projectKind = maybeProjectKind.get();
            WeaveScenarioManagerService scenarioManagerService = projectKind.toolingService(WeaveScenarioManagerService.class);
            VirtualFile file = projectKind.vfs().file(fileUrl);
            if (file != null) {
                File sampledDataFolder = scenarioManagerService.sampleDataFolder(file.getNameIdentifier(), Option.empty());
                File scenarioFolder = scenarioManagerService.scenarioOf(sampledDataFolder, "playground");
                File inputsFolder = WeaveDirectoryUtils.inputsFolder(scenarioFolder);
                // The result of mkdirs is not checked; if the folder cannot be created, the write
                // below throws IOException and the catch reports it as a failed response.
                inputsFolder.mkdirs();
                File sampleDataFile = new File(inputsFolder, name + "." + extension);
                // Both paths are made absolute and normalized so that ".." and "." segments are
                // resolved before the containment check.
                Path inputsPath = inputsFolder.toPath().toAbsolutePath().normalize();
                Path samplePath = sampleDataFile.toPath().toAbsolutePath().normalize();

                try {
                    // Rejects names that leave the folder or land on the folder itself. For
                    // example, name "../x" gives "inputs/../x.json", which normalizes to a sibling
                    // of inputs and fails startsWith. An empty name with an empty extension gives
                    // ".", which normalizes to inputs itself and fails the equality test.
                    if (!samplePath.startsWith(inputsPath) || samplePath.equals(inputsPath)) {
                        callToolResult = new LLMToolResponseBuilder().withMessage("Invalid sample file name: `" + name + "." + extension + "` must be inside `" + inputsFolder.getAbsolutePath() + "`.").withSuccess(false).build();
                    } else {
                        // Files.writeString with no options creates the file or truncates an
                        // existing one, so a repeated name replaces the earlier sample.
                        Files.writeString(samplePath, content, StandardCharsets.UTF_8);
                        callToolResult = new LLMToolResponseBuilder().withMessage("File created: `" + sampleDataFile.getAbsolutePath() + "`.").withSuccess(true).build();
                    }
                } catch (IOException e) {
                    callToolResult = new LLMToolResponseBuilder().withMessage("Error while writing the sample file: " + e.getMessage()).withSuccess(false).build();
                }
            } else {
                // Reached when the project's virtual file system has no file for this URL.
                callToolResult = new LLMToolResponseBuilder().withMessage("The file: `" + fileUrl + "` doesn't support preview.").withSuccess(false).build();
            }
        } else {
            callToolResult = new LLMToolResponseBuilder().withMessage("The file: `" + fileUrl + "` doesn't belong to any project").withSuccess(false).build();
        }
        return callToolResult;
    }
}
