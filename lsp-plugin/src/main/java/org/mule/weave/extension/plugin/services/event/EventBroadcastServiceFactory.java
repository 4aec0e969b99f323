/*
 * Builds each project's EventBroadcastService around the one event bus bound under the name dwbus,
 * so every project's service publishes to the same bus.
 */
package org.mule.weave.extension.plugin.services.event;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;

@Singleton
public class EventBroadcastServiceFactory implements ComponentFactory<EventBroadcastService> {

    /**
     * The factory is a singleton, so all services it creates share this single bus instance.
     */
    @Inject
    @Named("dwbus")
    private IEventBus eventBus;

    @Override
    public Class<? super EventBroadcastService> associatedType() {
        return EventBroadcastService.class;
    }

    @Override
    public EventBroadcastService create(Project project) {
        return new EventBroadcastService(eventBus);
    }
}
