/*
 * Singleton that holds the injected scaffolding service and the connected client. connect stores
 * the client that getClient returns, and getClient returns null until connect has run.
 */
package org.mule.dx.contributions.jsonrpc;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.mule.dx.platform.api.protocol.ClientAware;

@Singleton
public class ApikitServiceImpl implements ApikitService, ClientAware<APIKitClient> {

    private APIKitClient client;

    @Inject
    ScaffoldingService scaffoldingService;

    @Override
    public ScaffoldingService getScaffoldingService() {
        return scaffoldingService;
    }

    @Override
    public void connect(APIKitClient client) {
        this.client = client;
    }

    public APIKitClient getClient() {
        return client;
    }
}
