/*
 * Registers the default metadata provider type and creates a new instance for each project it is
 * asked about.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultMetadataProviderComponentFactory implements ComponentFactory<DefaultMetadataProviderComponent> {

    @Override
    public Class<? super DefaultMetadataProviderComponent> associatedType() {
        // Reports the same class that create returns.
        return DefaultMetadataProviderComponent.class;
    }

    @Override
    public DefaultMetadataProviderComponent create(Project project) {
        return new DefaultMetadataProviderComponent();
    }
}
