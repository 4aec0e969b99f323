/*
 * Reader error for malformed JSON that carries its message and JsonLocation; the companion builds
 * the message from the offending character, its line and column, the input name and what was
 * expected.
 */
package org.mule.weave.v2.module.core.json.exception

import org.mule.weave.v2.core.exception.ReaderException
import org.mule.weave.v2.module.core.json.reader.indexed.JsonLocation

class JsonReaderException(val message: String, val location: JsonLocation) extends RuntimeException with ReaderException

object JsonReaderException extends Serializable {

  def apply(target: String, location: JsonLocation, errorChar: Char, inputName: String): JsonReaderException = {
    val index = location.index
    val line = location.line
    val col = location.column
    // '\uffff' marks the end of the input
    val isEOI = errorChar == '\uffff'

    val message =
      if (isEOI && index == 0L) {
        "Unable to parse empty input"
      } else {
        val unexpected = if (!isEOI) {

          val c = if (Character.isISOControl(errorChar)) "\\u%04x".format(errorChar.toInt) else Character.toString(errorChar)
          "character '" + c + '\''
        } else "end-of-input"
        s"Unexpected $unexpected at $inputName@[$line:$col] (line:column), expected $target"
      }
    new JsonReaderException(message, location)
  }

}
