/*
 * Models callable values in three layers. FunctionValue fixes the calling surface,
 * BaseFunctionValue adds argument preparation for natives, and the FunctionNValue classes wrap
 * fixed-arity callbacks. A fixed-arity call packs its arguments into an array and goes through
 * call(args). In BaseFunctionValue that array first passes through prepare, which checks the
 * count, fills defaults and coerces, before doCall or doCallInline sees it. Function values are
 * equal only by identity and cannot be ordered.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UpdateLocationCapable
import org.mule.weave.v2.model.types.FunctionType
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.Location

/**
 * A parameter of a function: its name, the type arguments are coerced to, and the default used when
 * the call leaves it out.
 */
case class FunctionParameter(name: String, wtype: Type, value: Option[ValueProvider] = None)

/**
 * The parameter's shape without its default value; optional is true exactly when a default exists.
 */
case class FunctionParamType(name: String, wtype: Type, optional: Boolean)

/**
 * Thrown by prepare when a call passes fewer arguments than minParams. For example, f(a, b = 1)
 * called with nothing reports expected 1 but got 0.
 */
class NotEnoughArgumentsException(val location: Location, val functionName: String, val expected: Int, val actual: Int) extends RuntimeException with ExecutionException {
  override def message: String = s"Too few arguments for `$functionName`: expected $expected but got $actual"
}

/**
 * A function as a value. Each arity has its own `call` so that natives skip building an array;
 * `callInline` is the same call made where the interpreter can reuse its frame.
 */
trait FunctionValue extends Value[FunctionValue] {
  type T = FunctionValue

  /**
   * Without a name, label reads "anonymous".
   */
  val name: Option[String] = None

  override def evaluate(implicit ctx: EvaluationContext): FunctionValue = this

  override def valueType(implicit ctx: EvaluationContext): Type = FunctionType

  def returnType(implicit ctx: EvaluationContext): Option[Type] = None

  def label: String = name.getOrElse("anonymous")

  def parameters: Array[FunctionParameter]

  def parameterTypes: Array[Type]

  /**
   * Computed from parameters once, on first use.
   */
  lazy val functionParamTypes: Array[FunctionParamType] = parameters.map(p => FunctionParamType(p.name, p.wtype, p.value.isDefined))

  def minParams: Int

  def maxParams: Int

  /**
   * Whether arguments must be read in full before the parameter types are checked (overload choice
   * by content).
   */
  val paramsTypesRequiresMaterialize: Boolean = false

  def isOverloaded: Boolean = false

  /**
   * A plain function is its own only overload.
   */
  def overloads(implicit ctx: EvaluationContext): Array[_ <: FunctionValue] = Array(this)

  /**
   * The general entry point; by default the fixed-arity forms below pack their arguments into an
   * array and call this.
   */
  def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_]

  def call()(implicit ctx: EvaluationContext): Value[_] = call(ValuesHelper.emptyArray)

  def call(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1))

  def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2))

  def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3))

  def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3, arg4))

  def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = call(args)

  def callInline()(implicit ctx: EvaluationContext): Value[_] = call()

  def callInline(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1)

  def callInline(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2)

  def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2, arg3)

  def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2, arg3, arg4)

  /**
   * Identity comparison: two function values with the same body are still unequal unless they are
   * the same object.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = this eq value

  /**
   * Functions have no order, so comparing one always throws, naming the function type.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = throw new UnableToCompareException(location(), FunctionType)
}

/**
 * The natives' base: fills the defaults of left-out trailing parameters, coerces each argument to its
 * parameter's type and hands them to doCall.
 */
trait BaseFunctionValue extends FunctionValue with UpdateLocationCapable {

  /**
   * Receives the array built by prepare: defaults are filled in and each argument that has a
   * parameter is coerced to that parameter's type.
   */
  def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_]

  override def parameterTypes: Array[Type] = parameters.map(_.wtype)

  /**
   * Counts parameters without a default wherever they sit; for example, (a, b = 1, c) gives 2.
   */
  override def minParams: Int = parameters.count(_.value.isEmpty)

  override def maxParams: Int = parameters.length

  def doCallInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doCall(args)

  /**
   * The result is as long as the larger of the argument and parameter counts. Extra arguments
   * therefore pass through uncoerced, and missing trailing ones come from defaults. For example,
   * f(a, b = 2) called with (5) gives two slots: 5 coerced to a's type, and b's default coerced to
   * b's type.
   */
  protected def prepare(args: Array[Value[_]])(implicit ctx: EvaluationContext): Array[Value[_]] = {
    if (args.length < minParams) {
      throw new NotEnoughArgumentsException(location(), label, minParams, args.length)
    }
    val params = parameters
    val result = new Array[Value[_]](scala.math.max(args.length, params.length))
    var i = 0
    while (i < result.length) {
      // A missing argument takes its parameter's default value; a parameter without a default
      // yields null here.
      val arg: Value[_] = if (i < args.length) args(i) else params(i).value.map(_.value).orNull
      // A slot is coerced only if it has both a parameter and a non-null value; a coercion that
      // can't succeed throws here, before doCall runs.
      result(i) = if (arg != null && i < params.length) params(i).wtype.coerce(arg) else arg
      i += 1
    }
    result
  }

  /**
   * Every array call is routed through prepare, so doCall never sees raw arguments.
   */
  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doCall(prepare(args))

  /**
   * The inline path prepares arguments the same way before handing them to doCallInline.
   */
  override def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doCallInline(prepare(args))

  override def call()(implicit ctx: EvaluationContext): Value[_] = call(ValuesHelper.emptyArray)

  override def call(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1))

  override def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2))

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3))

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3, arg4))
}

/**
 * Callback shapes for natives of zero, one, two and four arguments; each receives the context as
 * an explicit parameter.
 */
trait WeaveFunction0 {
  def call(ctx: EvaluationContext): Value[_]
}

trait WeaveFunction1 {
  def call(ctx: EvaluationContext, value1: Value[_]): Value[_]
}

trait WeaveFunction2 {
  def call(ctx: EvaluationContext, value1: Value[_], value2: Value[_]): Value[_]
}

trait WeaveFunction4 {
  def call(ctx: EvaluationContext, value1: Value[_], value2: Value[_], value3: Value[_], value4: Value[_]): Value[_]
}

/**
 * A native function from a plain Scala function and its parameters (the natives modules' form).
 */
abstract class FunctionNValue(val parameters: Array[FunctionParameter]) extends BaseFunctionValue {
  override lazy val parameterTypes: Array[Type] = parameters.map(_.wtype)

  override def minParams: Int = parameters.count(_.value.isEmpty)

  override def maxParams: Int = parameters.length
}

/**
 * With no parameters, prepare checks nothing, and the callback ignores any arguments it is given.
 */
class Function0Value(fun: WeaveFunction0) extends FunctionNValue(Array()) {
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = fun.call(ctx)
}

object Function0Value {
  def apply(fun: WeaveFunction0): Function0Value = new Function0Value(fun)
}

/**
 * doCall unpacks the prepared array by position, so args(0) holds the first argument after
 * coercion, or its default.
 */
class Function1Value(fun: WeaveFunction1, p1: FunctionParameter) extends FunctionNValue(Array(p1)) {
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = fun.call(ctx, args(0))
}

object Function1Value {
  def apply(fun: WeaveFunction1, p1: FunctionParameter): Function1Value = new Function1Value(fun, p1)
}

class Function2Value(fun: WeaveFunction2, p1: FunctionParameter, p2: FunctionParameter) extends FunctionNValue(Array(p1, p2)) {
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = fun.call(ctx, args(0), args(1))
}

object Function2Value {
  def apply(fun: WeaveFunction2, p1: FunctionParameter, p2: FunctionParameter): Function2Value = new Function2Value(fun, p1, p2)
}

/**
 * The four slots follow parameter order p1 to p4, already coerced or defaulted by prepare.
 */
class Function4Value(fun: WeaveFunction4, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter) extends FunctionNValue(Array(p1, p2, p3, p4)) {
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = fun.call(ctx, args(0), args(1), args(2), args(3))
}

object Function4Value {
  def apply(fun: WeaveFunction4, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter): Function4Value = new Function4Value(fun, p1, p2, p3, p4)
}
