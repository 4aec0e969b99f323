/*
 * Carries a before-and-after pair of build models to handlers registered for the
 * MAVEN_BUILD_MODEL_CHANGED type. getType ties the event to that type, and dispatch casts the
 * handler to OnMavenBuildModelChanged and passes it both models.
 */
package org.mule.weave.extension.plugin.maven.events;

import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.lsp.utils.InternalEvent;
import org.mule.weave.lsp.utils.InternalEventHandler;
import org.mule.weave.lsp.utils.InternalEventType;

/**
 * Internal event that notifies when the maven build model has changed
 */
public class MavenBuildModelChangedEvent implements InternalEvent {

    /**
     * Handlers register against this shared type key; getType returns this same instance.
     */
    public static final InternalEventType<OnMavenBuildModelChanged> MAVEN_BUILD_MODEL_CHANGED = new InternalEventType<>("MAVEN_BUILD_MODEL_CHANGED");

    private final BuildModel previousModel;
    private final BuildModel newModel;

    public MavenBuildModelChangedEvent(BuildModel previousModel, BuildModel newModel) {
        this.previousModel = previousModel;
        this.newModel = newModel;
    }

    @Override
    public InternalEventType<InternalEventHandler> getType() {
        // Generic types are not covariant, so the cast has to go through the raw InternalEventType
        // to fit the declared return type.
        return (InternalEventType<InternalEventHandler>) (InternalEventType) MAVEN_BUILD_MODEL_CHANGED;
    }

    /**
     * The cast only holds if every handler registered for this type implements
     * OnMavenBuildModelChanged.
     */
    @Override
    public void dispatch(InternalEventHandler handler) {
        ((OnMavenBuildModelChanged) handler).onMavenBuildModelChanged(this.previousModel, this.newModel);
    }
}
