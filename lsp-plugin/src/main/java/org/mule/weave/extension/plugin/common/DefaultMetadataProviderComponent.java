package org.mule.weave.extension.plugin.common;

import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;

/**
 * The metadata provider of a project whose scripts get their metadata from their samples only.
 */
public class DefaultMetadataProviderComponent implements WeaveMetadataProviderComponent {
}
