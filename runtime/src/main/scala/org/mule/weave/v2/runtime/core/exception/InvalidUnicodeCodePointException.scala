/*
 * Runtime error for an integer that cannot become a character; it keeps the code point and its
 * source location.
 */
package org.mule.weave.v2.runtime.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidUnicodeCodePointException(val codePoint: Int, val location: Location) extends RuntimeException with ExecutionException {

  /**
   * The code point is shown raw; for example, -1 renders as `-1`.
   */
  override def message: String = s"Unable to convert to character from invalid unicode code point. Code point: `$codePoint`."
}
