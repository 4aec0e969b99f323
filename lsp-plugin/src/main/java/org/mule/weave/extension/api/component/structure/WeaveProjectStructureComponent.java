package org.mule.weave.extension.api.component.structure;

import org.mule.weave.extension.api.component.WeaveComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * Computes the project's structure: its modules with their source and test roots.
 */
public interface WeaveProjectStructureComponent extends WeaveComponent {

    WeaveProjectStructure structure(ProjectMetadata metadata);

    void reload();
}
