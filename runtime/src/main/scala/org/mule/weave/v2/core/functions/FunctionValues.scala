/*
 * Base traits for native functions with no argument or with one. They fix the arity and the
 * parameter list and route doCall to a doExecute that subclasses write.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UpdateLocationCapable
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.BaseFunctionValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider

/**
 * Base for natives with no argument.
 */
trait EmptyFunctionValue extends BaseFunctionValue {

  override lazy val parameterTypes: Array[Type] = Array()

  override lazy val parameters: Array[FunctionParameter] = Array()

  override def minParams: Int = 0

  override def maxParams: Int = 0

  /**
   * The argument array is ignored.
   */
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doExecute()

  protected def doExecute()(implicit ctx: EvaluationContext): Value[_]
}

/**
 * Base for one-argument natives: subclasses set R, the type the argument is coerced to, and
 * implement doExecute.
 */
trait BaseUnaryFunctionValue extends BaseFunctionValue {

  val R: Type
  val rightDefaultValue: Option[ValueProvider] = None
  val rightParamName: String = "value"

  def rightParam: FunctionParameter = _rightParam

  /**
   * Built on first use, so it sees the subclass's R, name and default; rightParam and parameters
   * both hand out this one instance.
   */
  private lazy val _rightParam = FunctionParameter(rightParamName, R, rightDefaultValue)

  // Lazy: R is set by the subclass, after this trait's initialisation.
  override lazy val parameterTypes: Array[Type] = Array(R)

  override lazy val parameters: Array[FunctionParameter] = Array(rightParam)

  override def maxParams: Int = 1

  /**
   * A default value makes the argument optional, so the call accepts zero or one argument.
   */
  override def minParams: Int = if (rightDefaultValue.isDefined) 0 else 1

  /**
   * Only the first argument is used, cast to R's value type with no check or coercion here.
   */
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doExecute(args(0).asInstanceOf[R.V])

  protected def doExecute(rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]
}

/**
 * The unary base with UpdateLocationCapable mixed in.
 */
trait UnaryFunctionValue extends BaseUnaryFunctionValue with UpdateLocationCapable
