/*
 * Hands the platform the single injected DataWeave protocol service, and names the client
 * interface through which the remote side is proxied.
 */
package org.mule.weave.extension.plugin.protocol;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.List;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;

/**
 * The tool protocol as the platform serves it (key `mule.dx.dataweave.protocol`).
 */
@Singleton
public class DataWeaveProtocolHandler implements ProtocolHandler<DataWeaveProtocolClient, DataWeaveProtocolService> {

    @Inject
    private DataWeaveProtocolService protocolService;

    @Override
    public DataWeaveProtocolService createService(List<?> arguments) {
        // Every call returns the same injected instance, whatever the arguments are.
        return protocolService;
    }

    @Override
    public Class<DataWeaveProtocolClient> getClientInterface() {
        // The platform uses this interface for the client end of the protocol.
        return DataWeaveProtocolClient.class;
    }
}
