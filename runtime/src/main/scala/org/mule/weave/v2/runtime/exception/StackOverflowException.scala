/*
 * RuntimeException, not the JVM's StackOverflowError, that reports the fixed text "Stack overflow"
 * at the script location it is given.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class StackOverflowException(override val location: Location) extends RuntimeException with ExecutionException {

  override def message: String = "Stack overflow"

}
