/*
 * Gives the pom.xml inside a project's home folder, taken either from the folder itself or from a
 * Project's location.
 */
package org.mule.weave.extension.plugin.maven.utils;

import java.io.File;
import org.mule.dx.platform.api.project.Project;

public class PomUtils {

    public static File getPom(File projectHome) {
        return new File(projectHome, "pom.xml");
    }

    public static File getPom(Project project) {
        return getPom(new File(project.getLocation()));
    }
}
