package org.mule.weave.v2.module.core.xml.exception

import org.mule.weave.v2.core.exception.ReaderException
import org.mule.weave.v2.parser.location.Location

/**
  * Creates an exception for an error parsing XML
  *
  * @param message            the error message
  * @param location           the location of the error in the script
  */
class XmlParsingException(val message: String,
                          val location: Location)
  extends RuntimeException with ReaderException
