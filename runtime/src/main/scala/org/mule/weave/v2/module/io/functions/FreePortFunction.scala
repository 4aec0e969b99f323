/*
 * Returns a currently unused TCP port number, chosen by the operating system, as a number value;
 * the companion wraps it as a zero-argument function value.
 */
package org.mule.weave.v2.module.io.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Function0Value
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.WeaveFunction0
import org.mule.weave.v2.core.util.TryClose
import org.mule.weave.v2.model.values.math.Number

class FreePortFunction extends WeaveFunction0 {

  import java.net.ServerSocket

  override def call(ctx: EvaluationContext): Value[_] = {
   // Binding to port 0 lets the OS pick a free port; the socket is closed afterwards
   val port = TryClose[ServerSocket,Int](()=>new ServerSocket(0)){
     // Reads the port the socket was actually bound to.
     ss=>ss.getLocalPort
   }
    // The Int port is converted to Number before wrapping.
    NumberValue(Number(port))
  }
}

object FreePortFunction {
  /**
   * Builds a fresh, stateless wrapper on each call.
   */
  def apply(): Function0Value = new Function0Value(new FreePortFunction)
}
