/*
 * Runtime error for a rejected temporal subtraction: it keeps the script location and puts a fixed
 * label before the reason given at the throw site.
 */
package org.mule.weave.v2.runtime.core.operator.math.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidTemporalSubtraction(reason: String, override val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"Invalid temporal subtraction. Reason: ${reason}"
}
