/*
 * Creates a DefaultIndexService for each project, giving each one the shared extensions manager,
 * the project itself and the event bus bound as dwbus.
 */
package org.mule.weave.extension.plugin.services.indexer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;

@Singleton
public class DefaultIndexServiceFactory implements ComponentFactory<IndexService> {

    /**
     * Both fields are injected once into this singleton, and every index service it creates shares
     * them.
     */
    @Inject
    private ProjectExtensionsManager extensionsManager;
    @Inject
    @Named("dwbus")
    private IEventBus eventBus;

    @Override
    public Class<? super IndexService> associatedType() {
        return IndexService.class;
    }

    @Override
    public IndexService create(Project project) {
        // The project is the only thing that differs from one call to the next.
        return new DefaultIndexService(extensionsManager, project, eventBus);
    }
}
