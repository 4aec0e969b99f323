/*
 * Service that resolves a URI into the project's view of that file.
 */
package org.mule.weave.extension.api.services.filesystem;

import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.services.WeaveService;

public interface ProjectVirtualFileSystemService extends WeaveService {

    VirtualFile getVirtualFile(String uri);
}
