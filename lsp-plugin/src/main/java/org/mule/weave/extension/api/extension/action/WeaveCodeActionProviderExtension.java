/*
 * Extension point: for each project it accepts, it supplies the code actions to offer.
 */
package org.mule.weave.extension.api.extension.action;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.extension.WeaveProjectExtension;

public interface WeaveCodeActionProviderExtension extends WeaveProjectExtension {

    WeaveCodeActionProvider[] createCodeActions(Project project);
}
