package org.mule.weave.extension.api.project;

import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;

/**
 * Recognises a kind of project in a folder and describes it.
 */
public interface ProjectInitializer {

    boolean supports(ProjectMetadata projectMetadata);

    ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder);

    String getKind();
}
