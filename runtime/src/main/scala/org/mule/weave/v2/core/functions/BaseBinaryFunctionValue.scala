/*
 * Defines a two-argument function value whose signature comes from the abstract types L and R,
 * optional defaults and the names lhs and rhs. Every entry point, whether positional or
 * array-based and direct or inline, casts its arguments to L.V and R.V and ends in doExecute,
 * which implementors supply. doExecuteInline forwards to doExecute unless it is overridden.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.BaseFunctionValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider

trait BaseBinaryFunctionValue extends BaseFunctionValue {

  val L: Type
  val R: Type
  val leftDefaultValue: Option[ValueProvider] = None
  val rightDefaultValue: Option[ValueProvider] = None
  val leftParamName = "lhs"
  val rightParamName = "rhs"

  def leftParam = _leftParam

  def rightParam = _rightParam

  /**
   * Lazy because L and R are set by the implementing class, which initializes after this trait, so
   * a strict val would capture nulls.
   */
  override lazy val parameterTypes: Array[Type] = Array(L, R)

  override val maxParams: Int = 2

  override def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(arg1.asInstanceOf[L.V], arg2.asInstanceOf[R.V])
  }

  /**
   * Only indexes 0 and 1 are read, so args needs at least two entries.
   */
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(args(0).asInstanceOf[L.V], args(1).asInstanceOf[R.V])
  }

  override def callInline(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(arg1.asInstanceOf[L.V], arg2.asInstanceOf[R.V])
  }

  override def doCallInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(args(0).asInstanceOf[L.V], args(1).asInstanceOf[R.V])
  }

  protected def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

  protected def doExecuteInline(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(leftValue, rightValue)
  }

  /**
    * Cached so that the left and right params are not created every time they are needed
    * in the function value
    */
  private lazy val _leftParam = FunctionParameter(leftParamName, L, leftDefaultValue)
  /**
   * Lazy so that any overridden name, type or default is already set when the parameter is built.
   */
  private lazy val _rightParam = FunctionParameter(rightParamName, R, rightDefaultValue)

  override lazy val parameters: Array[FunctionParameter] = Array(leftParam, rightParam)

}
