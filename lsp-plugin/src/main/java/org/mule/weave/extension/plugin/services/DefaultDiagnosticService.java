/*
 * Produces LSP diagnostics for one document by validating it with the DataWeave tooling service of
 * the current project kind. injectContext must run before getDiagnostics, because the tooling
 * service is only assigned there.
 */
package org.mule.weave.extension.plugin.services;

import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.mule.weave.extension.api.services.DiagnosticService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.v2.editor.ValidationMessages;
import org.mule.weave.v2.editor.VirtualFile;

@Singleton
public class DefaultDiagnosticService implements DiagnosticService, ProjectKindContextAware {

    private DataWeaveToolingService toolingService;

    @Override
    public CompletableFuture<List<Diagnostic>> getDiagnostics(TextDocumentIdentifier textDocument) {
        // Lookup and validation run asynchronously on the common pool, so the caller gets a future
        // immediately.
        return CompletableFuture.supplyAsync(() -> {
            final VirtualFile virtualFile = toolingService.projectKind().vfs().file(textDocument.getUri());
            // A URI unknown to the project's virtual file system yields an empty list and is not
            // validated.
            if (virtualFile == null) {
                return List.of();
            }
            final ValidationMessages validationMessages = toolingService.validate(textDocument.getUri(), Optional.empty());
            // Validation messages are converted into LSP Diagnostic objects by the same tooling
            // service.
            return toolingService.toDiagnostics(validationMessages);
        });
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        toolingService = projectKind.toolingService(DataWeaveToolingService.class);
    }
}
