package org.mule.weave.extension.plugin.maven.events;

import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.lsp.utils.InternalEventHandler;

/**
 * Handler of maven build model changed events
 */
public interface OnMavenBuildModelChanged extends InternalEventHandler {

    /**
     * Called when the maven build model changes.
     *
     * @param previousModel The previous weave build model
     * @param newModel      the new weave build model
     */
    void onMavenBuildModelChanged(BuildModel previousModel, BuildModel newModel);
}
