/*
 * Immutable pair of a project's home folder and its settings, passed to initializers, structure
 * components and events.
 */
package org.mule.weave.extension.api.project;

import java.io.File;
import org.mule.weave.lsp.project.Settings;

/**
 * A project's folder and its settings.
 */
public class ProjectMetadata {

    private final File home;
    private final Settings settings;

    public ProjectMetadata(File home, Settings settings) {
        this.home = home;
        this.settings = settings;
    }

    public File home() {
        return home;
    }

    public Settings settings() {
        return settings;
    }
}
