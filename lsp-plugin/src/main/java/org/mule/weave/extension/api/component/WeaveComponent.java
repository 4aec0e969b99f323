package org.mule.weave.extension.api.component;

import org.mule.weave.extension.api.lifecycle.LanguageServerLifecycle;

/**
 * A per-project component that a project kind looks up and drives through the language server's lifecycle.
 */
public interface WeaveComponent extends LanguageServerLifecycle {
}
