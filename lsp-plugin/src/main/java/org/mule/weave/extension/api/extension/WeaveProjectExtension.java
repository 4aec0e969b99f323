package org.mule.weave.extension.api.extension;

import org.mule.dx.platform.api.project.Project;

/**
 * An extension that other plug-ins contribute (through a Guice set); it applies to the projects it accepts.
 */
public interface WeaveProjectExtension {

    boolean accept(Project project);
}
