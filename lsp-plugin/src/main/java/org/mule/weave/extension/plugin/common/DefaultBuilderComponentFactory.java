/*
 * Registers DefaultBuilderComponent as a component type and creates a new one on each request,
 * with no applies check of its own.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultBuilderComponentFactory implements ComponentFactory<DefaultBuilderComponent> {

    @Override
    public Class<? super DefaultBuilderComponent> associatedType() {
        return DefaultBuilderComponent.class;
    }

    @Override
    public DefaultBuilderComponent create(Project project) {
        // The new component has no context yet; injectContext fills its fields.
        return new DefaultBuilderComponent();
    }
}
