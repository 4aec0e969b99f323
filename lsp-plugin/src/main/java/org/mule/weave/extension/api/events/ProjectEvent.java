package org.mule.weave.extension.api.events;

import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * An event of a project, published on the plug-in's event bus (`dwbus`).
 */
public abstract class ProjectEvent {

    private final ProjectMetadata projectMetadata;

    protected ProjectEvent(ProjectMetadata projectMetadata) {
        this.projectMetadata = projectMetadata;
    }

    public ProjectMetadata getProjectMetadata() {
        return projectMetadata;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + projectMetadata.home() + ")";
    }
}
