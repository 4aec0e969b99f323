/*
 * Implements a language-model tool that runs DataWeave script text through the owning project's
 * preview service and returns the output or the error to the model. execute turns the url
 * parameter into a URL string and finds the project kind for it. It runs the preview under the
 * file's own name identifier when the virtual file system has the file and the preview service
 * accepts it, and under an anonymous identifier otherwise. The script text always comes from the
 * content parameter, and the project setting unsecureLmToolRunScript is passed to every run.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.extension.protocol.PreviewResult;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.PreviewService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class RunPreviewTool implements LLMTool {

    public static final String DATAWEAVE_RUN_SCRIPT = "dataweave-run-script-tool";
    private final WorkspaceServiceManager workspaceServiceManager;

    public RunPreviewTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    @Override
    public String name() {
        return DATAWEAVE_RUN_SCRIPT;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Running DataWeave script..."), Optional.of(new LLMToolConfirmation("Do you want to run the DataWeave Script?", "This tool will execute the dataweave script and show the result.")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        String url = params.stringParam("url");
        String content = params.stringParam("content");
        String fileUrl;
        // This uses the same fallback as in the sample tool: a non-URL string is treated as a file
        // path and converted to a file URI.
        try {
            fileUrl = new URL(url).toString();
        } catch (MalformedURLException e) {
            File file = new File(url);
            fileUrl = file.toURI().toString();
        }
        Option<ProjectKind> maybeProjectKind = workspaceServiceManager.projectKind(fileUrl);
        LLMToolResponse callToolResult;
        if (maybeProjectKind.isDefined()) {
            ProjectKind projectKind = maybeProjectKind.get();
            PreviewService previewService = projectKind.toolingService(PreviewService.class);
            VirtualFile file = projectKind.vfs().file(fileUrl);
            // Both conditions must hold to use the file's name identifier; a missing file or a
            // refused preview falls through to the anonymous run.
            if (file != null && previewService.canRunPreview(file)) {
                PreviewResult previewResult = previewService.runPreview(fileUrl, file.getNameIdentifier(), content, projectKind.projectMetadata().settings().unsecureLmToolRunScript());
                callToolResult = toLLMToolResponse(previewResult, content);
            } else {
                // The anonymous run still passes fileUrl, so the preview is tied to the same
                // location without the file's identifier.
                PreviewResult previewResult = previewService.runPreview(fileUrl, NameIdentifier.anonymous(), content, projectKind.projectMetadata().settings().unsecureLmToolRunScript());
                callToolResult = toLLMToolResponse(previewResult, content);
            }
        } else {
            // The message quotes the url as the caller gave it, not the converted fileUrl.
            callToolResult = new LLMToolResponseBuilder().withMessage("The file :`" + url + "` doesn't belong to any project").withSuccess(false).build();
        }
        return callToolResult;
    }

    /**
     * On success, the message is the preview output alone. On failure, the submitted script is
     * echoed ahead of the error so both appear in one message.
     */
    private static LLMToolResponse toLLMToolResponse(PreviewResult previewResult, String content) {
        LLMToolResponse callToolResult;
        if (previewResult.success()) {
            callToolResult = new LLMToolResponseBuilder().withMessage(previewResult.content()).withSuccess(true).build();
        } else {
            callToolResult = new LLMToolResponseBuilder().withMessage("The script: " + content + "\n Failed with :\n" + previewResult.errorMessage()).withSuccess(false).build();
        }
        return callToolResult;
    }

}
