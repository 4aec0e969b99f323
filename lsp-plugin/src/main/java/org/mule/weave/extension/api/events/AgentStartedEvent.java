/*
 * Project event signalling that the agent started for the project it carries.
 */
package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

public class AgentStartedEvent extends ProjectEvent {

    public AgentStartedEvent(ProjectMetadata projectMetadata) {
        super(projectMetadata);
    }
}
