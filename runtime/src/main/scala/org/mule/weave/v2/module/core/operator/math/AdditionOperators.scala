/*
 * Adds any value to an array by building a new array whose first element is the left value,
 * followed by the right array's elements in their order.
 */
package org.mule.weave.v2.module.core.operator.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.AnyType
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue
import org.mule.weave.v2.parser.location.WeaveLocation

class AnyAdditionArrayOperator(override val location: WeaveLocation) extends BinaryFunctionValue {

  override val L = AnyType
  override val R = ArrayType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    // The left value stays one element, so 1 + [2, 3] gives [1, 2, 3] while [1] + [2] gives [[1],
    // 2].
    ArrayValue(Iterator(leftValue) ++ rightValue.evaluate.toIterator, this)
  }

}
