/*
 * Registers the playground's native functions under the name "playground"; getNativeFunction looks
 * the name up in a fixed map and returns None for any name not listed.
 */
package org.mule.weave.v2.module.playground.functions

import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.module.native.NativeValueProvider

class PlaygroundNativeValueProvider extends NativeValueProvider {

  override def name(): String = "playground"

  val functions: Map[String, FunctionValue] = Map(
    "ExecFunction" -> ExecFunction(),
    "WeaveTypeOfFunction" -> WeaveTypeOfFunction(),
    "ModuleResolver" -> ModuleResolver(),
    "ListDataFormats" -> ListDataFormats()
  )

  override def getNativeFunction(name: String): Option[FunctionValue] = {
    functions.get(name)
  }
}
