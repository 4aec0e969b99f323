/*
 * Creates a new SampleBasedMetadataProviderService for each project and registers it under the
 * WeaveSampleBasedMetadataProviderService interface, the type that callers ask the project for.
 */
package org.mule.weave.extension.plugin.services.metadata;

import com.google.inject.Singleton;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;

@Singleton
public class SampleBasedMetadataProviderServiceFactory implements ComponentFactory<WeaveSampleBasedMetadataProviderService> {

    @Override
    public Class<? super WeaveSampleBasedMetadataProviderService> associatedType() {
        return WeaveSampleBasedMetadataProviderService.class;
    }

    @Override
    public WeaveSampleBasedMetadataProviderService create(Project project) {
        // A new instance on every call, so no two projects share one.
        return new SampleBasedMetadataProviderService();
    }
}
