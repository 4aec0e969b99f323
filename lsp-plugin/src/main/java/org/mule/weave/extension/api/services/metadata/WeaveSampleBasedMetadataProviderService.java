/*
 * Service that derives a script's context metadata from samples for a virtual file, or empty.
 */
package org.mule.weave.extension.api.services.metadata;

import java.util.Optional;
import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.services.WeaveService;

public interface WeaveSampleBasedMetadataProviderService extends WeaveService {

    Optional<ContextMetadata> metadata(VirtualFile vFile);
}
