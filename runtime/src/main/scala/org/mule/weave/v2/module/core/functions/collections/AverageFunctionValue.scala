/*
 * Averages an array: its elements are read into a sequence, each one coerced to a number and
 * summed from zero, and the sum is then divided by the element count; an empty array raises a
 * division-by-zero error instead.
 */
package org.mule.weave.v2.module.core.functions.collections

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ArrayType, NumberType}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.core.exception.DivisionByZeroException
import org.mule.weave.v2.core.functions.UnaryFunctionValue

import org.mule.weave.v2.model.values.math.Number

object ArrayAverageFunction extends UnaryFunctionValue {

  val R = ArrayType

  override protected def doExecute(value: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    val seq: Seq[Value[_]] = value.evaluate.toSeq
    if (seq.isEmpty) {
      // The average of an empty array would divide by its zero length
      throw new DivisionByZeroException(location)
    } else {
      // For example, [1, 2, 6] folds to 9, which is then divided by the length 3 to give 3.
      val sum: Number = seq.foldLeft(Number.zero) { (acc, x) =>
        acc + NumberType.coerce(x).evaluate
      }
      NumberValue(sum / Number(seq.length))
    }
  }

}

object AverageFunctionValue {
  /**
   * Exposes the average function as a one-element sequence of function values.
   */
  val value = Seq(ArrayAverageFunction)
}
