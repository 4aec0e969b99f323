/*
 * Four-argument counterpart of the binary base. The types First through Forth, optional defaults
 * and the fixed names first to forth describe the signature. Both call and callInline, in
 * positional and array form, cast their arguments and reach doExecute. doExecuteInline defaults to
 * doExecute, so a subclass that does not override it gets the same behaviour on both paths.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.BaseFunctionValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider

trait BaseQuaternaryFunctionValue extends BaseFunctionValue {

  val First: Type
  val Second: Type
  val Third: Type
  val Forth: Type
  val firstDefaultValue: Option[ValueProvider] = None
  val secondDefaultValue: Option[ValueProvider] = None
  val thirdDefaultValue: Option[ValueProvider] = None
  val forthDefaultValue: Option[ValueProvider] = None

  /**
   * Builds a new FunctionParameter on each access; parameters below keeps the instances created at
   * its first use.
   */
  def firstParam = FunctionParameter("first", First, firstDefaultValue)

  def secondParam = FunctionParameter("second", Second, secondDefaultValue)

  def thirdParam = FunctionParameter("third", Third, thirdDefaultValue)

  def forthParam = FunctionParameter("forth", Forth, forthDefaultValue)

  /**
   * Lazy so the abstract types, which are set after this trait initializes, are read only when
   * first needed.
   */
  override lazy val parameterTypes: Array[Type] = Array(First, Second, Third, Forth)

  override lazy val maxParams: Int = 4

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(arg1.asInstanceOf[First.V], arg2.asInstanceOf[Second.V], arg3.asInstanceOf[Third.V], arg4.asInstanceOf[Forth.V])
  }

  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    // Takes indexes 0 to 3 in order, so an array shorter than four throws
    // ArrayIndexOutOfBoundsException.
    doExecute(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V], args(3).asInstanceOf[Forth.V])
  }

  override def doCallInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V], args(3).asInstanceOf[Forth.V])
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    doExecuteInline(arg1.asInstanceOf[First.V], arg2.asInstanceOf[Second.V], arg3.asInstanceOf[Third.V], arg4.asInstanceOf[Forth.V])
  }

  protected def doExecute(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V, forthValue: Forth.V)(implicit ctx: EvaluationContext): Value[_]

  protected def doExecuteInline(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V, forthValue: Forth.V)(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(firstValue, secondValue, thirdValue, forthValue)
  }

  /**
   * This order fixes argument positions: args(0) is matched with First and args(3) with Forth.
   */
  override lazy val parameters: Array[FunctionParameter] = Array(firstParam, secondParam, thirdParam, forthParam)
}
