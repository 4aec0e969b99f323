/*
 * Project event signalling that the carried project has stopped.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public class ProjectStoppedEvent extends ProjectEvent {

    public ProjectStoppedEvent(ProjectMetadata projectMetadata) {
        super(projectMetadata);
    }
}
