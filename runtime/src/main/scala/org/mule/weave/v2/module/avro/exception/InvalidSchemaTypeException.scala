/*
 * Writer error reporting an Avro schema type that is not in the accepted set.
 */
package org.mule.weave.v2.module.avro.exception

import org.mule.weave.v2.exception.WriterException
import org.apache.avro.Schema
import org.mule.weave.v2.parser.location.Location

class InvalidSchemaTypeException(theType: Schema.Type, expecting: Seq[Schema.Type], val location: Location) extends Exception with WriterException {
  /**
   * For example, STRING against INT and LONG yields "Invalid schema type `STRING` expecting any of
   * : `INT, LONG`".
   */
  override def message: String = s"Invalid schema type `${theType}` expecting any of : `${expecting.mkString(", ")}`"
}
