/*
 * Guice module that binds the scaffolding and client-aware interfaces to their implementations. It
 * also adds the APIkit protocol handler to a string-keyed map of ProtocolHandler.
 */
package org.mule.dx.contributions;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.multibindings.ProvidesIntoMap;
import com.google.inject.multibindings.StringMapKey;

import org.mule.dx.contributions.jsonrpc.ApikitProtocolHandler;
import org.mule.dx.contributions.jsonrpc.ApikitServiceImpl;
import org.mule.dx.contributions.jsonrpc.ScaffoldingService;
import org.mule.dx.contributions.scaffolding.ScaffoldingServiceImpl;
import org.mule.dx.platform.api.MuleDXModule;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.dx.platform.api.protocol.ProtocolHandler;

public class MuleDxApikitComponentModule extends MuleDXModule {

    protected void configure() {
        binder().bind(ScaffoldingService.class).to(ScaffoldingServiceImpl.class);
        // ApikitServiceImpl is a @Singleton, so this binding and the handler's injected field get
        // the same instance, and a client connected through ClientAware is the one that service
        // holds.
        binder().bind(ClientAware.class).to(ApikitServiceImpl.class);
    }


    @ProvidesIntoMap
    @Inject
    @StringMapKey("mule-dx-apikit")
    public ProtocolHandler protocolHandler(Injector injector) {
        return injector.getInstance(ApikitProtocolHandler.class);
    }

}
