/*
 * Requires each parameter without a default, so with third and forth defaulted minParams is 2.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.capabilities.UpdateLocationCapable

trait QuaternaryFunctionValue extends BaseQuaternaryFunctionValue with UpdateLocationCapable {
  override lazy val minParams: Int = parameters.count(p => p.value.isEmpty)
}
