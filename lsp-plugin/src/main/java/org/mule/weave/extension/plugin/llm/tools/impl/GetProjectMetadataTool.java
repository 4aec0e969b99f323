/*
 * Gathers a broad description of one DataWeave project for a language model, in a fixed order. The
 * parts are main and test source folder URIs, a bundled guidelines text, and every data format
 * found on the project classpath with its reader and writer properties. When an index service
 * exists, every indexed module and its elements follow. Each part is passed to the response
 * builder's withMessage in turn. A failure while reading the guidelines or fetching the formats
 * returns a failed response at that point, and the later parts are not built. The params are not
 * read: the inherited project resolution alone picks the project.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.indexer.ElementInformation;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.indexer.ModuleInformation;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.completion.DataFormatDescriptor;
import org.mule.weave.v2.completion.DataFormatProperty;

public class GetProjectMetadataTool extends ProjectAwareTool {

    public static final String DATAWEAVE_GET_PROJECT_METADATA = "dataweave-get-project-metadata";

    public GetProjectMetadataTool(WorkspaceServiceManager workspaceServiceManager) {
        super(workspaceServiceManager);
    }

    @Override
    LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params) {

        return buildContext(projectKind);
    }

    private LLMToolResponse buildContext(ProjectKind projectKind) {
        LLMToolResponseBuilder llmToolResponseBuilder = new LLMToolResponseBuilder();

        WeaveProjectStructure structure = projectKind.structure();

        // Only roots of kind MAIN contribute; each root's default source folder becomes a URI
        // string, and the folders of all modules are joined with a spaced dash.
        String sourceFolders = Arrays.stream(structure.modules()).flatMap(m -> Arrays.stream(m.roots()).filter(r -> r.kind() == WeaveRootKind.MAIN).map(
                r -> r.defaultSourceFolder().toURI().toString())
        ).collect(Collectors.joining(" - "));

        // Test roots are collected the same way but joined with plain commas.
        String testFolders = Arrays.stream(structure.modules()).flatMap(m -> Arrays.stream(m.roots()).filter(r -> r.kind() == WeaveRootKind.TEST).map(
                r -> r.defaultSourceFolder().toURI().toString())
        ).collect(Collectors.joining(","));

        // The two folder lists fill the bracketed array slots of this JSON-like text, e.g. two
        // main folders give [u1 - u2].
        llmToolResponseBuilder.withMessage(String.format("{\"src_folders\" : [%s]\n, \"test_folders\" : [%s]}", sourceFolders,testFolders));


        // Append the DataWeave guidelines bundled as a resource
        try (InputStream resource = getClass().getClassLoader()
            .getResourceAsStream("dw-best-guidelines.md")) {
            final String message;
            
            // A guidelines resource that is not on the classpath yields an empty message rather
            // than an error.
            if (resource == null) {
                message = "";
            } else {
                message = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
            }

            llmToolResponseBuilder.withMessage(message);
        } catch (IOException e) {
            // Only a failure to read the bundled resource ends the tool here, returning the
            // exception text as a failed response.
            return llmToolResponseBuilder.withMessage("Error: " + e.getMessage()).withSuccess(false).build();
        }

        // List the data formats available on the project classpath
        final WeaveAgentService weaveAgentService = projectKind.toolingService(WeaveAgentService.class);
        try {
            final StringBuilder mimetypes = new StringBuilder();
            mimetypes.append("The following is the list of all the available DataFormats supported in the current project." +
                    "This is being calculated based on the classpath of the project");
            // Blocks on the agent's future until the formats are known; an interruption or a
            // failed computation becomes the failed response in the catch below.
            final DataFormatDescriptor[] dataFormatDescriptors = weaveAgentService.definedDataFormats().get();
            for (DataFormatDescriptor dataFormatDescriptor  :  dataFormatDescriptors) {
                // A descriptor without an id gets an empty id, while the mime type is appended as
                // its string form with no quotes.
                mimetypes.append("'id': '").append(dataFormatDescriptor.id().getOrElse(() -> "")).append("',\n");
                mimetypes.append("'mimeType': ").append(dataFormatDescriptor.mimeType()).append(",\n");
                mimetypes.append("'readerProperties': [");
                final DataFormatProperty[] readerProperties = dataFormatDescriptor.readerProperties();
                // Properties are appended flat inside the bracket, three lines each, with no
                // braces around each property.
                for (DataFormatProperty dataFormatProperty : readerProperties) {
                    mimetypes.append("'name': '").append(dataFormatProperty.name()).append("',\n");
                    mimetypes.append("'description': '").append(dataFormatProperty.description()).append("',\n");
                    mimetypes.append("'valueType': '").append(dataFormatProperty.wtype()).append("',\n");
                }
                mimetypes.append("],\n");
                mimetypes.append("'writerProperties': [");
                final DataFormatProperty[] writerProperties = dataFormatDescriptor.writerProperties();
                for (DataFormatProperty writerProperty : writerProperties) {
                    mimetypes.append("'name': '").append(writerProperty.name()).append("',\n");
                    mimetypes.append("'description': '").append(writerProperty.description()).append("',\n");
                    mimetypes.append("'valueType': '").append(writerProperty.wtype()).append("',\n");
                }
                mimetypes.append("],\n");
                // Three dashes separate one data format's block from the next.
                mimetypes.append("---");
            }
            llmToolResponseBuilder.withMessage(mimetypes.toString());
        } catch (InterruptedException | ExecutionException e) {
            return llmToolResponseBuilder.withMessage("Error: " + e.getMessage()).withSuccess(false).build();
        }


        // Add all the functions available on the project

        final LSPWeaveIndexService lspWeaveIndexService = projectKind.toolingService(LSPWeaveIndexService.class);
        // Without an index service this section is left out, and the tool still reports success.
        if (lspWeaveIndexService != null) {
            ModuleInformation[] moduleInformations = lspWeaveIndexService.allFunctions();
            final StringBuilder modulesContent = new StringBuilder();
            modulesContent.append("This are the list of all the available functions in this project.").append("\n");
            modulesContent.append("[");
            for (ModuleInformation moduleInformation : moduleInformations) {
                modulesContent.append("{\n");
                modulesContent.append("'ModuleNameIdentifier':'").append(moduleInformation.nameIdentifier().toString()).append("'\n,");
                modulesContent.append("'ModulePath':'").append(moduleInformation.path()).append("'\n,");
                modulesContent.append("'ModuleElement':[");
                final ElementInformation[] moduleFunctions = moduleInformation.functions();
                for (ElementInformation moduleFunction : moduleFunctions) {
                    modulesContent.append("{\n");
                    modulesContent.append("'Name':'").append(moduleFunction.name()).append("'\n,");
                    // The element kind comes from its numeric identifier type through toValidName.
                    modulesContent.append("'Type':'").append(toValidName(moduleFunction)).append("'\n");
                    modulesContent.append("},\n");
                }
                modulesContent.append("]\n},\n");
            }
            modulesContent.append("]");
            llmToolResponseBuilder.withMessage(modulesContent.toString());
        }
        // Reached only when every earlier stage either produced its text or was skipped.
        return llmToolResponseBuilder.withSuccess(true).build();
    }

    /**
     * Maps the index's numeric identifier type to a readable kind: 0 Function, 1 Variable, 2
     * Namespace, 3 Type, 4 Annotation. Any other value, such as 7 or -1, gives Unknown.
     */
    private static String toValidName(ElementInformation moduleFunction) {
        String s;
        switch (moduleFunction.identifierType()) {
            case 0:
                s = "Function";
                break;
            case 1:
                s = "Variable";
                break;
            case 2:
                s = "Namespace";
                break;
            case 3:
                s = "Type";
                break;
            case 4:
                s = "Annotation";
                break;
            default:
                s = "Unknown";
                break;
        }
        return s;
    }

    @Override
    public LLMToolDescription actionDescription() {
        // Only a progress message is given, so no user confirmation is requested.
        return new LLMToolDescription(Optional.of("Retrieving DataWeave project metadata..."),Optional.empty());
    }

    @Override
    public String name() {
        return DATAWEAVE_GET_PROJECT_METADATA;
    }
}
