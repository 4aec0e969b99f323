/*
 * Protocol handler that gives every connection the injected singleton ApikitServiceImpl and names
 * APIKitClient as the client interface.
 */
package org.mule.dx.contributions.jsonrpc;

import com.google.inject.Inject;

import java.util.List;

import org.mule.dx.platform.api.protocol.ProtocolHandler;

public class ApikitProtocolHandler implements ProtocolHandler<APIKitClient, ApikitService> {

    @Inject
    ApikitServiceImpl apikitService;

    @Override
    public ApikitService createService(List arguments) {
        return apikitService;
    }

    @Override
    public Class<APIKitClient> getClientInterface() {
        return APIKitClient.class;
    }
}
