/*
 * Execution error raised for a zero divisor; it keeps the source location, and its message is
 * always the same.
 */
package org.mule.weave.v2.module.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class DivisionByZeroException(val location: Location) extends Exception with ExecutionException {

  override def message: String = s"Division by zero"

}
