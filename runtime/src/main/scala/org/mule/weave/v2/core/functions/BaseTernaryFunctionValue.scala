/*
 * Three-argument base for function values. First, Second and Third, with optional defaults, define
 * a signature named first, second and third. Each entry point casts its arguments before handing
 * them to doExecute, which implementors write, and the inline entry points go through
 * doExecuteInline, which falls back to doExecute.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.BaseFunctionValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider

trait BaseTernaryFunctionValue extends BaseFunctionValue {

  val First: Type
  val Second: Type
  val Third: Type
  val firstDefaultValue: Option[ValueProvider] = None
  val secondDefaultValue: Option[ValueProvider] = None
  val thirdDefaultValue: Option[ValueProvider] = None

  /**
   * Lazy since the type vals come from the implementing class and are still unset while this trait
   * initializes.
   */
  override lazy val parameterTypes: Array[Type] = Array(First, Second, Third)

  override lazy val maxParams: Int = 3

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(arg1.asInstanceOf[First.V], arg2.asInstanceOf[Second.V], arg3.asInstanceOf[Third.V])
  }

  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    // Reads indexes 0 to 2, so fewer than three entries throws.
    doExecute(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V])
  }

  override def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V])
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(arg1.asInstanceOf[First.V], arg2.asInstanceOf[Second.V], arg3.asInstanceOf[Third.V])
  }

  protected def doExecute(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V)(implicit ctx: EvaluationContext): Value[_]

  protected def doExecuteInline(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V)(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(firstValue, secondValue, thirdValue)
  }

  /**
   * Each access creates a fresh parameter, and parameters caches the three on first use.
   */
  def firstParam = FunctionParameter("first", First, firstDefaultValue)

  def secondParam = FunctionParameter("second", Second, secondDefaultValue)

  def thirdParam = FunctionParameter("third", Third, thirdDefaultValue)

  /**
   * Lazy, so overridden defaults are already in place when it is built.
   */
  override lazy val parameters: Array[FunctionParameter] = Array(firstParam, secondParam, thirdParam)
}
