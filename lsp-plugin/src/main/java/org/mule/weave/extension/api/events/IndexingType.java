/*
 * Says whether an indexing pass covered the project's files or its dependencies.
 */
package org.mule.weave.extension.api.events;

public enum IndexingType {
    PROJECT,
    DEPENDENCIES
}
