/*
 * Relays three internal lifecycle events (project started, project stopped, agent started) from
 * the project kind's internal event bus to the extension-facing IEventBus, wrapping each payload
 * in the matching extension API event. injectContext must run before initialize, because
 * initialize registers its listeners on the bus that injectContext supplies.
 */
package org.mule.weave.extension.plugin.services.event;

import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.services.WeaveService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.utils.InternalEventBus;

/**
 * This service is used to translate LSP events to DX events
 */
public class EventBroadcastService implements WeaveService, ProjectKindContextAware {


    private final IEventBus dwEventBus;
    private InternalEventBus eventBus;

    public EventBroadcastService(IEventBus dwEventBus) {
        this.dwEventBus = dwEventBus;
    }

    @Override
    public void initialize() {
        // Each listener passes the internal event's payload unchanged into the constructor of the
        // API event of the same name.
        eventBus.register(org.mule.weave.lsp.project.events.ProjectStartedEvent.PROJECT_STARTED(), projectMetadata -> {
            dwEventBus.fireEvent(new org.mule.weave.extension.api.events.ProjectStartedEvent(projectMetadata));
        });

        eventBus.register(org.mule.weave.lsp.project.events.ProjectStoppedEvent.PROJECT_STOPPED(), projectMetadata -> {
            dwEventBus.fireEvent(new org.mule.weave.extension.api.events.ProjectStoppedEvent(projectMetadata));
        });

        eventBus.register(org.mule.weave.lsp.services.events.AgentStartedEvent.AGENT_STARTED(), projectMetadata -> {
            dwEventBus.fireEvent(new org.mule.weave.extension.api.events.AgentStartedEvent(projectMetadata));
        });
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Only stores the bus; listeners are added by initialize, which registers on whichever bus
        // was injected last.
        this.eventBus = projectKind.eventBus();
    }
}
