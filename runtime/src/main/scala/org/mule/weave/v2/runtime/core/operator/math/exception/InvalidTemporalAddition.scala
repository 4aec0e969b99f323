/*
 * Runtime error for a rejected temporal addition: it keeps the script location and puts a fixed
 * label before the caller's reason.
 */
package org.mule.weave.v2.runtime.core.operator.math.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidTemporalAddition(reason: String, override val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"Invalid temporal addition. Reason: ${reason}"
}
