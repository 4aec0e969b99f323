package org.mule.weave.v2.module.core.functions

import org.mule.weave.v2.core.functions.BaseBinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
  * The operators' base: an operator built for the node it runs at (its location given), with its two
  * operands coerced to L and R.
  */
trait BinaryFunctionValue extends BaseBinaryFunctionValue {

  override def minParams: Int = 2

  def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

  override protected def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = evaluate(leftValue, rightValue)
}
