/*
 * Collects the maximum function's overloads, here only the array version.
 */
package org.mule.weave.v2.module.core.functions.collections

object MaxFunctionValue {
  val value = Seq(ArrayMaxFunctionValue)
}
