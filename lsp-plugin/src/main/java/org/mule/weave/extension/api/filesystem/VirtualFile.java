package org.mule.weave.extension.api.filesystem;

import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;

/**
 * A file of the project as other plug-ins see it.
 */
public interface VirtualFile {

    String url();

    String content();

    ResourceIdentifier resourceIdentifier();
}
