package org.mule.weave.extension.api.component.metadata;

import org.mule.weave.extension.api.component.WeaveComponent;

/**
 * Provides the metadata of the project's scripts.
 */
public interface WeaveMetadataProviderComponent extends WeaveComponent {
}
