package org.mule.weave.extension.api.metadata;

/**
 * Turns the language's types into another type system.
 */
public interface DWTypeTransformer {
}
