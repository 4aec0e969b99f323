package org.mule.weave.extension.api.extension.validation;

/**
 * A validation that an extension contributes.
 */
public interface WeaveValidator {
}
