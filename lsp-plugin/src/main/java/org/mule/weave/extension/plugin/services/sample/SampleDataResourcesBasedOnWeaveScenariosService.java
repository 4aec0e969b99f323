package org.mule.weave.extension.plugin.services.sample;

import org.mule.weave.extension.api.services.WeaveService;

/**
 * The sample data of a project's scenarios, for other plug-ins (nothing asks for them yet).
 */
public class SampleDataResourcesBasedOnWeaveScenariosService implements WeaveService {
}
