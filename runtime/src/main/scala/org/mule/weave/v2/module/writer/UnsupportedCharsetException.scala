/*
 * Runtime execution error that reports an unsupported charset name together with the source
 * location where it arose.
 */
package org.mule.weave.v2.module.writer

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class UnsupportedCharsetException(override val location: Location, val charset: String) extends RuntimeException with ExecutionException {
  // A null location fails construction with an AssertionError.
  assert(location != null)

  /**
   * Interpolation inserts the charset text unchanged, so a null charset shows as "null".
   */
  override def message: String = {
    s"Charset ${charset} is not supported"
  }
}
