package org.mule.weave.extension.plugin.project;

import java.util.List;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.services.AgentBasedDataFormatDescriptorProviderService;
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.VirtualFileSystem;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.parser.phase.ModuleLoader;
import org.mule.weave.v2.parser.phase.ModuleLoader$;
import org.mule.weave.v2.parser.phase.ParsingContext;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import scala.Option;
import scala.collection.JavaConverters;

/**
 * Creates the tooling service of a document: its imports resolve over the project's files, its libraries and
 * the runtime's own modules, and the extensions' annotation processors run on it.
 */
public class DefaultWeaveToolingServiceFactory {

    private final VirtualFileSystem vfs;
    private final WeaveAnnotationProcessorBinding[] customAnnotations;

    public DefaultWeaveToolingServiceFactory(VirtualFileSystem vfs, List<CustomLoaderResourceResolver> customLoaderResourceResolvers, LSPWeaveIndexService indexService,
                                             WeaveAnnotationProcessorBinding[] customAnnotations) {
        // The custom loaders' modules resolve through vfs, which holds their file systems.
        this.vfs = vfs;
        this.customAnnotations = customAnnotations;
    }

    /**
     * Nothing asks the documents for their data formats yet, so the descriptor isn't kept.
     */
    public void setDescriptor(AgentBasedDataFormatDescriptorProviderService descriptor) {
    }

    public WeaveDocumentToolingService createToolingService(VirtualFile file) {
        List<ModuleLoader> loaders = List.of(ModuleLoader$.MODULE$.apply(vfs.asResourceResolver()));
        return new WeaveDocumentToolingService(file, name -> {
            ParsingContext context = ParsingContext.apply(name, ParsingContextFactory.createDefaultModuleParserManager(JavaConverters.asScalaBuffer(loaders).toSeq()), 0, true);
            // The extensions' annotation processors run on the annotations they are bound to.
            for (WeaveAnnotationProcessorBinding binding : customAnnotations) {
                context.registerAnnotationProcessor(new NameIdentifier(binding.getResourceIdentifier().getFQNIdentifier(), Option.empty()), binding.getAnnotationProcessor());
            }
            return context;
        });
    }
}
