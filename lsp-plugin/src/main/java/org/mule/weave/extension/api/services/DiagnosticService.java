/*
 * Service that computes, asynchronously, the diagnostics of one text document.
 */
package org.mule.weave.extension.api.services;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/**
 * Results come back as a CompletableFuture, so callers should not block the thread that serves
 * requests while they wait.
 */
public interface DiagnosticService extends WeaveService {

    CompletableFuture<List<Diagnostic>> getDiagnostics(TextDocumentIdentifier textDocument);
}
