/*
 * Returns the largest element of an array, coercing each element to a number first, or NullValue
 * when the array has no elements.
 */
package org.mule.weave.v2.module.core.functions.collections

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ArrayType, NumberType}
import org.mule.weave.v2.model.values.{NullValue, NumberValue, Value}
import org.mule.weave.v2.core.functions.UnaryFunctionValue

object ArrayMaxFunctionValue extends UnaryFunctionValue {
  val R = ArrayType

  override protected def doExecute(lhs: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    val numbers = lhs.evaluate.toIterator.map(NumberType.coerce(_).evaluate)
    // Empty input returns NullValue before max runs, since max has no answer for zero elements;
    // otherwise [3, 1, 2] gives 3.
    if (numbers.isEmpty) {
      NullValue
    } else {
      NumberValue(numbers.max)
    }
  }
}
