/*
 * Gives each project a new DefaultMappingService, which project lookups find under its concrete
 * class.
 */
package org.mule.weave.extension.plugin.services.mapping;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultMappingServiceFactory implements ComponentFactory<DefaultMappingService> {

    @Override
    public Class<? super DefaultMappingService> associatedType() {
        return DefaultMappingService.class;
    }

    @Override
    public DefaultMappingService create(Project project) {
        return new DefaultMappingService();
    }
}
