/*
 * Creates the default sample data component, with each script's samples under a "samples" folder
 * of the project.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultSampleDataComponentFactory implements ComponentFactory<DefaultSampleDataComponent> {

    @Override
    public Class<? super DefaultSampleDataComponent> associatedType() {
        return DefaultSampleDataComponent.class;
    }

    @Override
    public DefaultSampleDataComponent create(Project project) {
        // The Maven sample data factory uses "src/test/resources" in place of this folder name.
        return new DefaultSampleDataComponent("samples");
    }
}
