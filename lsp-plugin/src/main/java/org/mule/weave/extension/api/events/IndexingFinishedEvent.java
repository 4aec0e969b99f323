/*
 * Project event signalling that an indexing pass ended, tagged with what was indexed.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public class IndexingFinishedEvent extends ProjectEvent {

    private final IndexingType indexingType;

    /**
     * Callers that give no type get PROJECT, meaning the project's own files.
     */
    public IndexingFinishedEvent(ProjectMetadata projectMetadata) {
        this(projectMetadata, IndexingType.PROJECT);
    }

    public IndexingFinishedEvent(ProjectMetadata projectMetadata, IndexingType indexingType) {
        super(projectMetadata);
        this.indexingType = indexingType;
    }

    public IndexingType getIndexingType() {
        return indexingType;
    }
}
