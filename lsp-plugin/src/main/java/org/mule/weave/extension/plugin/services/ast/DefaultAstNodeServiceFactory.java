/*
 * Gives each project its own new DefaultAstNodeService, looked up under the concrete class, since
 * that class is its associated type.
 */
package org.mule.weave.extension.plugin.services.ast;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultAstNodeServiceFactory implements ComponentFactory<DefaultAstNodeService> {

    @Override
    public Class<? super DefaultAstNodeService> associatedType() {
        return DefaultAstNodeService.class;
    }

    @Override
    public DefaultAstNodeService create(Project project) {
        return new DefaultAstNodeService();
    }
}
