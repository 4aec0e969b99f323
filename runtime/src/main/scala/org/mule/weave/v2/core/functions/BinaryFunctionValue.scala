/*
 * minParams counts parameters lacking defaults, so a defaulted rhs alone gives 1.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.capabilities.UpdateLocationCapable

trait BinaryFunctionValue extends BaseBinaryFunctionValue with UpdateLocationCapable {
  override lazy val minParams: Int = parameters.count(p => p.value.isEmpty)
}
