package org.mule.weave.extension.plugin.project;

import java.util.List;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveService;

/**
 * The services that the plug-ins contribute to a project.
 */
public interface WeaveServiceManager {

    List<WeaveService> servicesFor(Project project);
}
