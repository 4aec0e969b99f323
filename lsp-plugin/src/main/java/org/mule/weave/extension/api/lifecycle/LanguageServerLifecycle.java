package org.mule.weave.extension.api.lifecycle;

import org.mule.dx.platform.api.component.ComponentLifecycle;

/**
 * The steps of the language server that a project's services and components follow: initialize when the
 * project kind is created, initialized once the client is ready, shutdown when the project closes.
 */
public interface LanguageServerLifecycle extends ComponentLifecycle {

    default void initialize() {
    }

    default void initialized() {
    }

    default void shutdown() {
    }
}
