/*
 * Gives each BAT project the default metadata provider component, a class that declares no members
 * of its own.
 */
package org.mule.weave.extension.plugin.bat.metadata;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.metadata.BaseMetadataProviderComponentFactory;
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.plugin.bat.project.BatProjectInitializer;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponent;

@Singleton
public class BatMetadataProviderComponentFactory extends BaseMetadataProviderComponentFactory {

    public BatMetadataProviderComponentFactory() {
        // Passes the BAT nature to the base factory. It is the same constant the BAT feature
        // factory tests.
        super(BatProjectInitializer.BAT_NATURE);
    }

    @Override
    public WeaveMetadataProviderComponent create(Project project) {
        // Creates a fresh component for each project; the component holds no state.
        return new DefaultMetadataProviderComponent();
    }
}
