/*
 * Returns the UTF-16 code of a string's first character as a number; apply wraps fun as a
 * one-argument function whose parameter is named string and typed StringType.
 */
package org.mule.weave.v2.module.core.functions.stringops

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.Function1Value
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.WeaveFunction1
import org.mule.weave.v2.model.values.math.Number

object CharCodeAtFunctionValue {
  def apply(): Function1Value = {
    new Function1Value(CharCodeAtFunctionValue.fun, new FunctionParameter("string", StringType))
  }

  def fun: WeaveFunction1 = (ctx: EvaluationContext, stringValue) => {
    val content: String = stringValue.evaluate(ctx).toString
    // "Abc" gives 65, and an empty string makes charAt(0) throw StringIndexOutOfBoundsException.
    NumberValue(Number(content.charAt(0).toInt))
  }
}
