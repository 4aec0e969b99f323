/*
 * Reports a failure while encoding a value to a given content type, building the message each time
 * from the cause text, the content type and the kind of location.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.location.{IndexedLocation, Location, UnknownLocation}

/**
  * Exception while encoding a Value to the OutputStream
  */
class WriterExecutionException(override val location: Location,
                               val contentType: String,
                               val cause: String) extends RuntimeException with WriterException {

  override def message: String = {

    // UnknownLocation adds only a period, an IndexedLocation puts its location string on a new
    // line, and any other location appends " at <location>.".
    val locString = location match {
      case UnknownLocation =>
        "."
      case indexed: IndexedLocation =>
        s".\n ${indexed.locationString()}"
      case _ =>
        s" at ${location.locationString()}."
    }

    // Trailing newlines and periods are stripped from the cause, so cause "Bad input.\n" with type
    // "json" and UnknownLocation gives "Bad input, while writing json.".
    val prefix = if (cause != null && cause.nonEmpty) {
      s"${removeTail(cause, Seq('\n', '.'))}, while"
    } else {
      "Error while"
    }
    s"$prefix writing $contentType$locString"
  }

  // Strips every trailing char that is contained in charsToRemove
  def removeTail(message: String, charsToRemove: Seq[Char]): String = {
    if (message.nonEmpty && charsToRemove.contains(message.last)) {
      removeTail(message.substring(0, message.length - 1), charsToRemove)
    } else {
      message
    }
  }
}
