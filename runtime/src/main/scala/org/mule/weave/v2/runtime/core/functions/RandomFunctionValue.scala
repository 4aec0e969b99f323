/*
 * Exposes a function value with no parameters, and each of its executions returns whatever
 * NumberValue.random produces.
 */
package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.core.functions.EmptyFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.Value

class RandomFunctionValue extends EmptyFunctionValue {
  override def doExecute()(implicit ctx: EvaluationContext): Value[_] = {
    NumberValue.random()
  }
}
