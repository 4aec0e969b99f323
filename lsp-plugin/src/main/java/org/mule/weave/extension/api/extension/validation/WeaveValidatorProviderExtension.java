/*
 * Extension that creates the validators to run for each project it accepts.
 */
package org.mule.weave.extension.api.extension.validation;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.extension.WeaveProjectExtension;

public interface WeaveValidatorProviderExtension extends WeaveProjectExtension {

    WeaveValidator[] createValidators(Project project);
}
