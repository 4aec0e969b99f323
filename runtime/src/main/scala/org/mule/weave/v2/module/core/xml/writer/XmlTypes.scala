/*
 * Builds schema values that mark a string as CDATA or attach a namespace prefix and URI to a
 * value.
 */
package org.mule.weave.v2.module.core.xml.writer

import org.mule.weave.v2.model.structure.schema.{Schema, SchemaProperty}
import org.mule.weave.v2.model.values.{BooleanValue, StringValue}

object XmlTypes {

  val cdataSchema = Some(Schema(SchemaProperty(StringValue(Schema.CDATA_PROPERTY_NAME), BooleanValue.TRUE_BOOL) :: Nil))

  /**
   * The schema holds two properties, prefix then URI, each stored as a StringValue.
   */
  def qnameRefValueType(prefix: String, uri: String) = {
    Schema(SchemaProperty(StringValue(Schema.NS_PREFIX_PROPERTY_NAME), StringValue(prefix)) ::
      SchemaProperty(StringValue(Schema.NS_URI_PROPERTY_NAME), StringValue(uri)) :: Nil)
  }
}
