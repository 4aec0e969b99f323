/*
 * Recognises a project by a marker file in its home folder and builds the project's descriptor
 * from it. Subclasses choose only the marker's name, the extra nature and the kind, as
 * SFDXProjectInitializer does with sfdx-project.json.
 */
package org.mule.weave.extension.plugin.project;

import java.io.File;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * A folder that holds the kind's marker file is a project of that kind, described by the file.
 */
public abstract class MarkerFileProjectInitializer implements ProjectInitializer {

    private final String markerFile;
    private final String nature;
    private final String kind;

    protected MarkerFileProjectInitializer(String markerFile, String nature, String kind) {
        this.markerFile = markerFile;
        this.nature = nature;
        this.kind = kind;
    }

    @Override
    public boolean supports(ProjectMetadata projectMetadata) {
        // Only a regular file counts, so a folder with the marker's name doesn't make the home a
        // project.
        return new File(projectMetadata.home(), markerFile).isFile();
    }

    @Override
    public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
        // The project takes its home folder's name and the fixed version and model version 1.0. It
        // uses the marker's URI as its source and gets two natures: the DataWeave one and the
        // subclass's.
        return builder.name(projectMetadata.home().getName()).version("1.0").modelVersion("1.0")
                .source(new File(projectMetadata.home(), markerFile).toURI()).nature(Nature.DW_NATURE_PROJECT).nature(nature).build();
    }

    @Override
    public String getKind() {
        // The kind name, for example sfdx or spell in the subclasses.
        return kind;
    }
}
