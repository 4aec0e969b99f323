/*
 * Registers the default project structure component type and creates a new instance on each
 * request.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultProjectStructureComponentFactory implements ComponentFactory<DefaultProjectStructureComponent> {

    @Override
    public Class<? super DefaultProjectStructureComponent> associatedType() {
        return DefaultProjectStructureComponent.class;
    }

    @Override
    public DefaultProjectStructureComponent create(Project project) {
        // The component computes the structure from the folder on every call, so a fresh instance
        // costs nothing.
        return new DefaultProjectStructureComponent();
    }
}
