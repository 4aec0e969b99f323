/*
 * JSON-RPC interface for scaffolding. The segment is added before the method name, so scaffold is
 * called as scaffolder/scaffold, and the reply goes out when the returned future completes.
 */
package org.mule.dx.contributions.jsonrpc;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;
import org.mule.dx.contributions.scaffolding.model.ScaffoldRequest;
import org.mule.dx.contributions.scaffolding.model.ScaffoldResponse;

@JsonSegment("scaffolder")
public interface ScaffoldingService {


    @JsonRequest
    CompletableFuture<ScaffoldResponse> scaffold(ScaffoldRequest scaffoldRequest);

}
