/*
 * Runtime exceptions that carry a source location: an offset range or a single offset, plus
 * location text.
 */
package org.mule.weave.v2.el

class RangeLocatableException(val startOffset: Int, val endOffset: Int, val locationString: String) extends RuntimeException

class SimpleLocatableException(val offset: Long, val locationString: String) extends RuntimeException {

  override def getMessage(): String = {
    super.getMessage
  }
}
