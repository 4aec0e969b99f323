/*
 * Runtime error for behaviour without an implementation, always reporting the fixed text "Not
 * implemented yet." at the script location given.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class NotImplementedYetException(override val location: Location) extends RuntimeException with ExecutionException {

  override def message: String = "Not implemented yet."
}
