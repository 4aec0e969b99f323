/*
 * Extension that supplies annotation processor bindings for the projects it accepts.
 */
package org.mule.weave.extension.api.extension.annotations;

import org.mule.weave.extension.api.extension.WeaveProjectExtension;

public interface WeaveAnnotationProcessorExtension extends WeaveProjectExtension {

    WeaveAnnotationProcessorBinding[] createAnnotationProcessorsBindings();
}
