/*
 * Defines an execution exception that holds a caller-supplied message and source location, plus a
 * companion apply so callers can build it without new.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.location.Location

class WeaveIllegalArgumentException(val message: String,
                                    val location: Location) extends RuntimeException with ExecutionException

object WeaveIllegalArgumentException {
  def apply(message: String, location: Location): WeaveIllegalArgumentException = new WeaveIllegalArgumentException(message, location)
}
