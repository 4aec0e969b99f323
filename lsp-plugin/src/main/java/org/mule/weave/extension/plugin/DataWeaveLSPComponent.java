/*
 * Platform protocol handler that creates the weave language server lazily and shares it. The host
 * asks it for the server and for the client interface it should proxy.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.List;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;

/**
 * The language server as the platform serves it (key `mule.dx.dataweave`); the host hands it the client.
 */
@Singleton
public class DataWeaveLSPComponent implements ProtocolHandler<LanguageClient, LanguageServer> {

    @Inject
    private WeaveLanguageServerBuilder languageServerBuilder;

    /**
     * Stays null until the first createService call; after that the same instance is reused.
     */
    private LanguageServer languageServer;

    /**
     * synchronized keeps concurrent first calls from building two servers. The arguments are
     * ignored, and the id, commands and scheme are fixed here.
     */
    @Override
    public synchronized LanguageServer createService(List<?> arguments) {
        if (languageServer == null) {
            languageServer = languageServerBuilder.withId("weave").supportsCommands(true).fileScheme("file").build();
        }
        return languageServer;
    }

    @Override
    public Class<LanguageClient> getClientInterface() {
        return LanguageClient.class;
    }
}
