/*
 * Wraps function values so that each invocation runs through an interceptor function instead of
 * going straight to the wrapped delegate. Every wrapper forwards its metadata (name, types,
 * parameters, location) to the delegate. On a call it passes the interceptor four values: the
 * fixed `arguments` value, the function name, the call's arguments packed into an ArrayValue, and
 * an InterceptedFunctionCallBack. When the interceptor invokes that callback with an array, the
 * callback unpacks it and runs the delegate, so the interceptor decides whether the original
 * function runs and with which arguments. There are wrappers for the generic, empty, unary, binary
 * and ternary function bases, and BaseInterceptorFunctionValue fixes the four parameter types an
 * interceptor takes.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.Location

/**
 * Generic wrapper: every call and callInline overload, from zero to four arguments plus the array
 * form, builds the same four-value interceptor call and differs only in how many elements the
 * callback reads back.
 */
class InterceptedFunctionValue(val delegate: FunctionValue, arguments: Value[_], functionName: StringValue, interceptor: FunctionValue) extends FunctionValue {

  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def call()(implicit ctx: EvaluationContext): Value[_] = {
    // The zero-argument callback ignores the array it receives and calls the delegate with no
    // arguments. Like every callback here, it runs the delegate under the context the interceptor
    // supplies, not the context of this outer call.
    interceptor.call(arguments, functionName, ArrayValue.empty, InterceptedFunctionCallBack((args, ctx) => {
      delegate.call()(ctx)
    }))
  }

  override def callInline()(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue.empty, InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline()(ctx)
    }))
  }

  override def call(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1)), InterceptedFunctionCallBack((args, ctx) => {
      // args(0) is read from the array the interceptor hands back, not from arg1, so an
      // interceptor may substitute values. If it passes back an empty array, the indexing throws
      // ArrayIndexOutOfBoundsException.
      delegate.call(args(0))(ctx)
    }))
  }

  override def callInline(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline(args(0))(ctx)
    }))
  }

  override def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2)), InterceptedFunctionCallBack((args, ctx) => {
      // Worked case: a call f(1, 2) becomes interceptor.call(arguments, functionName, [1, 2], cb).
      // If the interceptor then calls cb with [3, 4], this line runs delegate.call(3, 4).
      delegate.call(args(0), args(1))(ctx)
    }))
  }

  override def callInline(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline(args(0), args(1))(ctx)
    }))
  }

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2, arg3)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.call(args(0), args(1), args(2))(ctx)
    }))
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2, arg3)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline(args(0), args(1), args(2))(ctx)
    }))
  }

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2, arg3, arg4)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.call(args(0), args(1), args(2), args(3))(ctx)
    }))
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(arg1, arg2, arg3, arg4)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline(args(0), args(1), args(2), args(3))(ctx)
    }))
  }

  /**
   * The caller's array is wrapped directly in the ArrayValue without copying elements. The
   * callback then forwards whatever array comes back, at whatever length.
   */
  override def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(args), InterceptedFunctionCallBack((args, ctx) => {
      delegate.callInline(args)(ctx)
    }))
  }

  override def isOverloaded: Boolean = delegate.isOverloaded

  /**
   * Each overload is wrapped with the same arguments, name and interceptor, so choosing a specific
   * overload still routes through the interceptor.
   */
  override def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = delegate.overloads.map(fv => new InterceptedFunctionValue(fv, arguments, functionName, interceptor))

  override def label: String = delegate.label

  /**
   * A lazy val reads the delegate's parameter types on first access and keeps that result for the
   * wrapper's lifetime.
   */
  override lazy val parameterTypes: Array[Type] = delegate.parameterTypes

  override lazy val functionParamTypes: Array[FunctionParamType] = delegate.functionParamTypes

  override def maxParams: Int = delegate.maxParams

  /**
   * A strict val, so it is copied from the delegate once, when the wrapper is constructed.
   */
  override val paramsTypesRequiresMaterialize: Boolean = delegate.paramsTypesRequiresMaterialize

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(args), InterceptedFunctionCallBack((args, ctx) => {
      delegate.call(args)(ctx)
    }))
  }

  override val parameters: Array[FunctionParameter] = delegate.parameters

  override def minParams: Int = delegate.minParams

  override def location(): Location = delegate.location()
}

/**
 * Wrapper for a zero-parameter delegate. Only doExecute is overridden, so the interception happens
 * at whatever point the EmptyFunctionValue base invokes doExecute.
 */
class EmptyInterceptedFunctionValue(val delegate: EmptyFunctionValue, arguments: Value[_], functionName: StringValue, interceptor: FunctionValue) extends EmptyFunctionValue {

  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def isOverloaded: Boolean = delegate.isOverloaded

  override def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = delegate.overloads

  override def label: String = delegate.label

  override def location(): Location = delegate.location()

  override protected def doExecute()(implicit ctx: EvaluationContext): Value[_] = {
    // No arguments exist, so the interceptor receives ArrayValue.empty and the callback ignores
    // its array.
    interceptor.call(arguments, functionName, ArrayValue.empty, InterceptedFunctionCallBack((args, ctx) => {
      delegate.call()(ctx)
    }))
  }

}

/**
 * Wrapper for a single-parameter delegate that reuses the delegate's parameter type, default value
 * and name, so the wrapper's declared signature matches the delegate's.
 */
class UnaryInterceptedFunctionValue(val delegate: BaseUnaryFunctionValue, arguments: Value[_], functionName: StringValue, interceptor: FunctionValue) extends BaseUnaryFunctionValue {

  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def isOverloaded: Boolean = delegate.isOverloaded

  override def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = delegate.overloads

  override def label: String = delegate.label

  override def location(): Location = delegate.location()

  /**
   * R is taken from the delegate so that R.V in doExecute has the same value type the delegate
   * declares.
   */
  override val R: Type = delegate.R

  override protected def doExecute(rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(rightValue)), InterceptedFunctionCallBack((args, ctx) => {
      // Calling delegate.call, rather than its doExecute, runs the delegate through its normal
      // public call path with the value the interceptor returned.
      delegate.call(args(0))(ctx)
    }))
  }

  override val rightDefaultValue: Option[ValueProvider] = delegate.rightDefaultValue

  override val rightParamName: String = delegate.rightParamName

  override def rightParam: FunctionParameter = delegate.rightParam

  override def minParams: Int = delegate.minParams
}

/**
 * Two-parameter variant: left and right types, names, defaults and parameters all come from the
 * delegate.
 */
class BinaryInterceptedFunctionValue(val delegate: BaseBinaryFunctionValue, arguments: Value[_], functionName: StringValue, interceptor: FunctionValue) extends BaseBinaryFunctionValue {

  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def isOverloaded: Boolean = delegate.isOverloaded

  override def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = delegate.overloads

  override def label: String = delegate.label

  override def location(): Location = delegate.location()

  override val L: Type = delegate.L

  override val R: Type = delegate.R

  override protected def doExecute(firstValue: L.V, secondValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    // The two values are passed in left-then-right order, and the callback reads them back from
    // positions 0 and 1.
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(firstValue, secondValue)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.call(args(0), args(1))(ctx)
    }))
  }

  override val leftDefaultValue: Option[ValueProvider] = delegate.leftDefaultValue

  override val rightDefaultValue: Option[ValueProvider] = delegate.rightDefaultValue

  override val leftParamName: String = delegate.leftParamName

  override val rightParamName: String = delegate.rightParamName

  override def leftParam: FunctionParameter = delegate.leftParam

  override def rightParam: FunctionParameter = delegate.rightParam

  override def minParams: Int = delegate.minParams

}

/**
 * Three-parameter variant. First, Second and Third are copied from the delegate so the
 * path-dependent types in doExecute line up with it.
 */
class TernaryInterceptedFunctionValue(val delegate: BaseTernaryFunctionValue, arguments: Value[_], functionName: StringValue, interceptor: FunctionValue) extends BaseTernaryFunctionValue {

  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def isOverloaded: Boolean = delegate.isOverloaded

  override def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = delegate.overloads

  override def label: String = delegate.label

  override def location(): Location = delegate.location()

  override def minParams: Int = delegate.minParams

  override def firstParam: FunctionParameter = delegate.firstParam

  override def secondParam: FunctionParameter = delegate.secondParam

  override def thirdParam: FunctionParameter = delegate.thirdParam

  override val First: Type = delegate.First

  override val Second: Type = delegate.Second

  override val Third: Type = delegate.Third

  override val firstDefaultValue: Option[ValueProvider] = delegate.firstDefaultValue

  override val secondDefaultValue: Option[ValueProvider] = delegate.secondDefaultValue

  override val thirdDefaultValue: Option[ValueProvider] = delegate.thirdDefaultValue

  override protected def doExecute(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V)(implicit ctx: EvaluationContext): Value[_] = {
    // The interceptor receives the three values in order, and the callback needs an array with at
    // least three elements.
    interceptor.call(arguments, functionName, ArrayValue(ValuesHelper.array(firstValue, secondValue, thirdValue)), InterceptedFunctionCallBack((args, ctx) => {
      delegate.call(args(0), args(1), args(2))(ctx)
    }))
  }
}

// Function handed to the interceptor; receives the argument array and runs the original call.
class InterceptedFunctionCallBack(callback: (Array[Value[_]], EvaluationContext) => Value[_]) extends UnaryFunctionValue {

  /**
   * R is ArrayType, so doExecute receives an array value.
   */
  override val R = ArrayType

  override protected def doExecute(v: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    // The array is evaluated and turned into a Scala Array before the callback indexes it. The
    // context passed on is the one this callback was called under.
    callback(v.evaluate.toArray, ctx)
  }

}

object InterceptedFunctionCallBack {
  /**
   * The factory lets each wrapper write InterceptedFunctionCallBack(lambda) without `new`.
   */
  def apply(callback: (Array[Value[_]], EvaluationContext) => Value[_]) = new InterceptedFunctionCallBack(callback)
}

/**
 * Parameter types for an interceptor, listed in the order the wrappers pass values: an object for
 * `arguments`, a string for the function name, an array for the call's arguments, and a function
 * for the callback.
 */
trait BaseInterceptorFunctionValue extends QuaternaryFunctionValue {
  override val First: ObjectType = ObjectType
  override val Second: StringType = StringType
  override val Third: ArrayType = ArrayType
  override val Forth: FunctionType = FunctionType
}
