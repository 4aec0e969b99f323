/*
 * Project event signalling that indexing began for the carried project.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public class IndexingStartedEvent extends ProjectEvent {

    public IndexingStartedEvent(ProjectMetadata projectMetadata) {
        super(projectMetadata);
    }
}
