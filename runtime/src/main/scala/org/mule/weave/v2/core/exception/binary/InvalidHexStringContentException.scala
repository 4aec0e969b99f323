/*
 * Signals that a string could not be turned into hex binary; the reason is not kept as a field and
 * appears only inside the message.
 */
package org.mule.weave.v2.core.exception.binary

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidHexStringContentException(val location: Location, reason: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Unable to transform String to hex binary. Reason : `$reason`"
}
