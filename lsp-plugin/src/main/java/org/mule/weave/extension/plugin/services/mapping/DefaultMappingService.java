package org.mule.weave.extension.plugin.services.mapping;

import org.mule.weave.extension.api.services.WeaveService;

/**
 * The mappings of a project, for other plug-ins (nothing asks for them yet).
 */
public class DefaultMappingService implements WeaveService {
}
