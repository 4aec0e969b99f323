package org.mule.weave.extension.api.extension.action;

/**
 * A code action that an extension contributes.
 */
public interface WeaveCodeActionProvider {
}
