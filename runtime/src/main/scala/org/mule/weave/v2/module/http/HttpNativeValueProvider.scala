/*
 * Supplies native functions under the name "http", resolving lookups from a fixed one-entry map
 * that holds a request function.
 */
package org.mule.weave.v2.module.http

import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.module.native.NativeValueProvider

class HttpNativeValueProvider extends NativeValueProvider {

  override def name(): String = "http"

  private val functions: Map[String, FunctionValue] = Map(
    "RequestFunctionValue" -> RequestFunctionValue()
  )

  /**
   * Any name other than "RequestFunctionValue" returns None.
   */
  override def getNativeFunction(name: String): Option[FunctionValue] = functions.get(name)
}
