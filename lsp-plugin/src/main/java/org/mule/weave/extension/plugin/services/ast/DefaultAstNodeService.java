package org.mule.weave.extension.plugin.services.ast;

import org.mule.weave.extension.api.services.WeaveService;

/**
 * The parsed scripts of a project, for other plug-ins (nothing asks for them yet).
 */
public class DefaultAstNodeService implements WeaveService {
}
