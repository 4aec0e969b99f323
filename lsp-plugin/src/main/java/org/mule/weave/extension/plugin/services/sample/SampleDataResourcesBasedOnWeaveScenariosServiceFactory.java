/*
 * Gives each project a new SampleDataResourcesBasedOnWeaveScenariosService, registered under its
 * own concrete class, which is the key that project component lookups use.
 */
package org.mule.weave.extension.plugin.services.sample;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class SampleDataResourcesBasedOnWeaveScenariosServiceFactory implements ComponentFactory<SampleDataResourcesBasedOnWeaveScenariosService> {

    @Override
    public Class<? super SampleDataResourcesBasedOnWeaveScenariosService> associatedType() {
        return SampleDataResourcesBasedOnWeaveScenariosService.class;
    }

    @Override
    public SampleDataResourcesBasedOnWeaveScenariosService create(Project project) {
        return new SampleDataResourcesBasedOnWeaveScenariosService();
    }
}
