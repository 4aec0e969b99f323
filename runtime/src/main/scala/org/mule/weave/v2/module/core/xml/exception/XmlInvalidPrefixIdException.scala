/*
 * Writer error raised when an id listed in the writeDeclaredNamespaces property has no declared
 * namespace.
 */
package org.mule.weave.v2.module.core.xml.exception

import org.mule.weave.v2.core.exception.WriterException
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

class XmlInvalidPrefixIdException(id: String) extends RuntimeException with WriterException {
  override def message: String = s"Unable to find declared namespace with id `$id`, required by the Xml writer property `writeDeclaredNamespaces`."

  /**
   * The error is tied to a writer property rather than to script code, so it has no source
   * position.
   */
  override def location: Location = UnknownLocation
}
