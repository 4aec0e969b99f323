/*
 * Lists the functions a DataWeave module exposes, in a form a language model can read. It first
 * confirms that the module URL names a file in the project's virtual file system. It then opens
 * the module as an in-memory document through the project's tooling service. Each available
 * function is written as a single-quoted, JSON-like record of its name, labels, markdown docs,
 * typed parameters and return type.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.editor.FunctionDefinition;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;
import org.mule.weave.v2.ts.WeaveType;

public class GetModuleDocumentation extends ProjectAwareTool{

    public static final String DATAWEAVE_GET_MODULE_STRUCTURE = "dataweave-get-module-metadata";

    public GetModuleDocumentation(WorkspaceServiceManager workspaceServiceManager) {
        super(workspaceServiceManager);
    }

    @Override
    LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params) {
        LLMToolResponseBuilder llmToolResponseBuilder = new LLMToolResponseBuilder();


        String url = params.stringParam("moduleUrl");

        DataWeaveToolingService dataWeaveToolingService = projectKind.toolingService(DataWeaveToolingService.class);
        // The lookup runs before the document is opened, so an unknown URL yields a failure
        // response. That response points the caller at the project metadata tool, which lists the
        // valid module URLs.
        if(projectKind.vfs().file(url)  == null) {
            return  llmToolResponseBuilder.withMessage("Invalid `moduleUrl`: `"+url+"` it is not a valid module url. " +
                    "Use dataweave-get-project-metadata to get the valid url for modules").withSuccess(false).build();
        }

        WeaveDocumentToolingService weaveDocumentToolingService = dataWeaveToolingService.openInMemoryDocument(url);
        // Get module definition and structure

        FunctionDefinition[] functionDefinitions = weaveDocumentToolingService.availableFunctions();
        // Create a structured response with the module metadata
        StringBuilder moduleMetadata = new StringBuilder();
        
        // Add functions information
        moduleMetadata.append("[\n");
        // Records are written one after another, each followed by a comma and a newline; an empty
        // function list leaves only the brackets.
        for (FunctionDefinition functionDefinition : functionDefinitions) {
            moduleMetadata.append("{\n");
            moduleMetadata.append("'name':'").append(functionDefinition.nameIdentifier().name()).append("'\n");
            moduleMetadata.append("'labels':[").append(Arrays.stream(functionDefinition.labels()).map(v -> "'"+v+"'").collect(Collectors.joining(","))).append("],\n");
            moduleMetadata.append("'documentation':```\n").append(functionDefinition.markdownDoc()).append("\n```");
            // Parameters render as name:type joined by commas, and a parameter without an inferred
            // type shows Any, e.g. value:String,count:Any.
            moduleMetadata.append("'inputParams':```\n").append(Arrays.stream(functionDefinition.params()).map(p -> p.name()+":"+
                    p.weaveType().map(WeaveType::toString).getOrElse(() -> "Any")).collect(Collectors.joining(","))).append("\n```");
            // The return type falls back to Any in the same way when none is known.
            moduleMetadata.append("'returnType':```\n").append(functionDefinition.returnType().map(WeaveType::toString).getOrElse(() -> "Any")).append("\n```");
            moduleMetadata.append("},\n");
        }
        moduleMetadata.append("]");
        
        return llmToolResponseBuilder.withMessage(moduleMetadata.toString()).withSuccess(true).build();
    }

    @Override
    public String name() {
        return DATAWEAVE_GET_MODULE_STRUCTURE;
    }

    @Override
    public LLMToolDescription actionDescription() {
        // Only a progress message is given and no confirmation object, so the user is not asked
        // before this tool runs.
        return new LLMToolDescription(Optional.of("Retrieving DataWeave module documentation..."),
                Optional.empty());
    }

}
