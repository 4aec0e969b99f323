/*
 * Collects the minimum function's overloads, here only the array version.
 */
package org.mule.weave.v2.module.core.functions.collections

object MinFunctionValue {
  val value = Seq(ArrayMinFunctionValue)
}
