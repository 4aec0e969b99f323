/*
 * Counts parameters lacking defaults as minParams, so with no defaults all three are required.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.capabilities.UpdateLocationCapable

trait TernaryFunctionValue extends BaseTernaryFunctionValue with UpdateLocationCapable {
  override lazy val minParams: Int = parameters.count(p => p.value.isEmpty)
}
