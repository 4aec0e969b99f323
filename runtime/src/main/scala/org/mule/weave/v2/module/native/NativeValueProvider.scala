package org.mule.weave.v2.module.native

import org.mule.weave.v2.model.values.FunctionValue

/**
 * A module's natives: the functions a script's `native("name")` declarations are bound to.
 */
trait NativeValueProvider {

  def name(): String

  def getNativeFunction(name: String): Option[FunctionValue]
}
