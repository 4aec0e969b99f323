package org.mule.weave.extension.plugin.bat.project;

import java.io.File;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * A folder with a `bat.yaml` is a BAT project.
 */
public class BatProjectInitializer implements ProjectInitializer {

    public static final String BAT_NATURE = Nature.nature("BAT");
    public static final String DESCRIPTOR = "bat.yaml";

    @Override
    public boolean supports(ProjectMetadata projectMetadata) {
        return new File(projectMetadata.home(), DESCRIPTOR).isFile();
    }

    @Override
    public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
        return builder.name(projectMetadata.home().getName()).version("1.0").modelVersion("1.0")
                .source(new File(projectMetadata.home(), DESCRIPTOR).toURI()).nature(Nature.DW_NATURE_PROJECT).nature(BAT_NATURE).build();
    }

    @Override
    public String getKind() {
        return "bat";
    }
}
