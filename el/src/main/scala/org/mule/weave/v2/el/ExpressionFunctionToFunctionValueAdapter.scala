/*
 * Adapts a Mule ExpressionFunction so DataWeave can call it as a function value. A call converts
 * the DataWeave arguments to Java using the declared parameter types, invokes the function with
 * the binding context taken from the evaluation context's service manager, and wraps the Java
 * result as a value. Parameters are built once, lazily, from the function's declaration.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.el.ExpressionFunction
import org.mule.weave.v2.el.module.service.BindingContextProviderService
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.AnyType
import org.mule.weave.v2.model.values.BaseFunctionValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider
import org.mule.weave.v2.module.java.JavaInvocationHelper
import org.mule.weave.v2.module.pojo.reader.JavaLocation
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.JavaConverters._

class ExpressionFunctionToFunctionValueAdapter(val locationString: () => String, expressionFunction: ExpressionFunction) extends BaseFunctionValue with JavaValue[Array[Value[_]] => Value[_]] {

  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    // Types follow declaration order, so the first declared type drives conversion of the first
    // argument, and so on.
    val argTypes = expressionFunction.parameters().asScala.map(_.getType.getType)
    val argumentsToJava = JavaInvocationHelper.transformArgumentsToJava(ctx, argTypes, args)
    // The binding context lookup sits inside this try, so a missing service is wrapped in
    // ExpressionFunctionCallException just like a failure of the function itself; conversion
    // errors above are not wrapped.
    try {
      val result = expressionFunction.call(argumentsToJava.toArray, getBindingContext(ctx).resolveBindingContext)
      JavaValue(result, locationString)
    } catch {
      case e: Exception => throw new ExpressionFunctionCallException(locationString(), args, e.getMessage, UnknownLocation)
    }
  }

  override lazy val parameters: Array[FunctionParameter] = {
    expressionFunction.parameters().asScala.map(parameter => {
      // A parameter without a default resolver gets None and counts as required. The resolver runs
      // only when the default is read, using the binding context current at that moment.
      val maybeProvider = Option(parameter.getDefaultValueResolver).map(resolver => new ValueProvider {
        override def value(implicit ctx: EvaluationContext): Value[_] = {
          val context = getBindingContext(ctx)
          JavaValue(resolver.getDefaultValue(context.resolveBindingContext), JavaLocation.propertyAccess(locationString, parameter.getName()))
        }
      })
      FunctionParameter(parameter.getName, AnyType, maybeProvider)
    }).toArray
  }

  private def getBindingContext(ctx: EvaluationContext): BindingContextProviderService = {
    ctx.serviceManager.lookupCustomService(classOf[BindingContextProviderService])
      .getOrElse(throw new RuntimeException("Binding context was not set"))
  }

  override def underlying()(implicit ctx: EvaluationContext): Any = expressionFunction

  /**
   * Counts parameters with no default provider: for (a, b with default, c) this is 2.
   */
  override lazy val minParams: Int = this.parameters.count(_.value.isEmpty)
}
