/*
 * Maps a script name to its sample folder, home/samplesFolder/scriptName. The samples folder is
 * fixed at construction, and home comes from the injected context.
 */
package org.mule.weave.extension.plugin.common;

import java.io.File;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.SampleDataComponent;

/**
 * Keeps each script's sample data in a folder of its own under a folder of the project.
 */
public class DefaultSampleDataComponent implements SampleDataComponent, ProjectKindContextAware {

    private final String samplesFolder;
    /**
     * Stays null until injectContext runs. A null parent makes java.io.File resolve samplesFolder
     * relative to the working directory.
     */
    private File home;

    public DefaultSampleDataComponent(String samplesFolder) {
        this.samplesFolder = samplesFolder;
    }

    @Override
    public File sampleDataFolder(String scriptName) {
        // For example, home /p, folder "samples" and script "a" give /p/samples/a. The folder is
        // only computed here, never created.
        return new File(new File(home, samplesFolder), scriptName);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.home = context.projectMetadata().home();
    }
}
