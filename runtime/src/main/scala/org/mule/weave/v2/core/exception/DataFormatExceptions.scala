/*
 * Errors about data formats and their options, each carrying the location where it failed and
 * building its message from its fields.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.location.Location

/**
 * An option a reader or writer does not have; the message lists the ones it has.
 */
class InvalidOptionException(val location: Location, val optionName: String, val validOptions: Option[Seq[String]] = None) extends RuntimeException with ExecutionException {
  /**
   * With validOptions Some(Seq("a", "b")) the message ends `. Valid options are: a, b`; with None
   * it is the first part alone.
   */
  override def message: String = s"Invalid option `$optionName`" + validOptions.map(o => s". Valid options are: ${o.mkString(", ")}").getOrElse("")
}

class UnknownDataFormatException(val location: Location, val name: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Unknown data format `$name`"
}

class UnknownContentTypeException(val location: Location, val contentType: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Unknown content type `$contentType`"
}
