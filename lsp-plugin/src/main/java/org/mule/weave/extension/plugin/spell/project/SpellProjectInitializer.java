package org.mule.weave.extension.plugin.spell.project;

import java.io.File;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * A folder with a `spell.yaml` is a Spell project.
 */
public class SpellProjectInitializer implements ProjectInitializer {

    public static final String SPELL_NATURE = Nature.nature("SPELL");
    public static final String DESCRIPTOR = "spell.yaml";

    @Override
    public boolean supports(ProjectMetadata projectMetadata) {
        return new File(projectMetadata.home(), DESCRIPTOR).isFile();
    }

    @Override
    public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
        return builder.name(projectMetadata.home().getName()).version("1.0").modelVersion("1.0")
                .source(new File(projectMetadata.home(), DESCRIPTOR).toURI()).nature(Nature.DW_NATURE_PROJECT).nature(SPELL_NATURE).build();
    }

    @Override
    public String getKind() {
        return "spell";
    }
}
