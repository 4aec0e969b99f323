package org.mule.weave.extension.api.services;

import org.mule.weave.extension.api.lifecycle.LanguageServerLifecycle;

/**
 * A per-project service that other plug-ins reach through `project.getComponent`.
 */
public interface WeaveService extends LanguageServerLifecycle {
}
