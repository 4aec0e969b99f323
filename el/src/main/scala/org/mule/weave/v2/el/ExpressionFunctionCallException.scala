package org.mule.weave.v2.el

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location

/**
  * A function of the runtime failed; the message names the function and what it failed with.
  */
class ExpressionFunctionCallException(functionLocation: String, args: Array[Value[_]], reason: String, val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"Exception while executing `$functionLocation` with ${args.length} argument(s): $reason"
}
