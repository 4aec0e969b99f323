/*
 * Sums an array into one number by folding over its elements from a zero start and adding each
 * element after coercing it to a number.
 */
package org.mule.weave.v2.module.core.functions.collections

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.core.functions.UnaryFunctionValue
import org.mule.weave.v2.model.values.math.Number

object ArraySumFunctionValue extends UnaryFunctionValue {
  override val R: ArrayType.type = ArrayType

  override protected def doExecute(lhs: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    NumberValue(lhs.evaluate.toIterator.foldLeft(Number.zero) {
      case (acc, value) =>
        // Each element is coerced before adding, so [1, 2, 3] folds as 0+1, then +2, then +3,
        // giving 6; an empty array returns Number.zero.
        acc + NumberType.coerce(value).evaluate
    }, this)
  }
}

object SumFunctionValue {

  val value = Seq(ArraySumFunctionValue)

}
