/*
 * Root JSON-RPC service. The delegate annotation exposes the scaffolding methods, such as
 * scaffolder/scaffold, at this endpoint.
 */
package org.mule.dx.contributions.jsonrpc;

import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;

public interface ApikitService {

    @JsonDelegate
    ScaffoldingService getScaffoldingService();

}
