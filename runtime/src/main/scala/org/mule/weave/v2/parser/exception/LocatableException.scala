/*
 * Exceptions that carry a location. The message gets the location text appended after a blank line
 * and a `Location:` heading, unless that text is empty.
 */
package org.mule.weave.v2.parser.exception

import org.mule.weave.v2.parser.location.Location

trait LocatableException extends Exception {

  def location: Location

  def message: String

  override def getMessage: String = {
    val where = location.locationString()
    if (where.isEmpty) message else s"$message\n\nLocation:\n$where"
  }
}

/**
  * A failure while running a script, at the given location.
  */
class WeaveRuntimeException(val message: String, val location: Location) extends RuntimeException with LocatableException

object WeaveRuntimeException {
  def apply(message: String, location: Location): WeaveRuntimeException = new WeaveRuntimeException(message, location)
}
