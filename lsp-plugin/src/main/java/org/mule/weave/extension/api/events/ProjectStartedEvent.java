/*
 * Project event signalling that the carried project has started.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public class ProjectStartedEvent extends ProjectEvent {

    public ProjectStartedEvent(ProjectMetadata projectMetadata) {
        super(projectMetadata);
    }
}
