/*
 * Implements DWTypeTransformer but overrides nothing, so the interface's own method bodies apply.
 */
package org.mule.weave.extension.plugin.metadata;

import org.mule.weave.extension.api.metadata.DWTypeTransformer;

public class DefaultDWTypeTransformer implements DWTypeTransformer {
}
