/*
 * Holds the properties written after a type or value and looks them up by name. Every lookup goes
 * through valueOf, which evaluates property names in order until one matches, then evaluates only
 * that property's value. The typed accessors turn that result into text or a boolean, and the
 * companion holds the property names they look up.
 */
package org.mule.weave.v2.model.structure.schema

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
 * The name and the value are both kept unevaluated; valueOf evaluates them only at lookup time.
 */
case class SchemaProperty(name: Value[CharSequence], value: Value[_])

/**
 * The properties written after a type or value (`as String {format: "0.00"}`), read by coercions and
 * writers.
 */
case class Schema(properties: Seq[SchemaProperty]) {

  /**
   * The first match in declaration order wins, so a duplicated name returns its first value; the
   * result is None when no name matches.
   */
  def valueOf(propertyName: String)(implicit ctx: EvaluationContext): Option[Any] = {
    properties.find(_.name.evaluate.toString == propertyName).map(_.value.evaluate)
  }

  private def text(propertyName: String)(implicit ctx: EvaluationContext): Option[String] = valueOf(propertyName).map(String.valueOf)

  def format(implicit ctx: EvaluationContext): Option[String] = text(Schema.FORMAT_PROPERTY_NAME)

  def locale(implicit ctx: EvaluationContext): Option[String] = text(Schema.LOCALE_PROPERTY_NAME)

  def class_(implicit ctx: EvaluationContext): Option[String] = text(Schema.CLASS_PROPERTY_NAME)

  def unit(implicit ctx: EvaluationContext): Option[String] = text(Schema.UNIT_PROPERTY_NAME)

  def nsPrefix()(implicit ctx: EvaluationContext): Option[String] = text(Schema.NS_PREFIX_PROPERTY_NAME)

  def nsUri()(implicit ctx: EvaluationContext): Option[String] = text(Schema.NS_URI_PROPERTY_NAME)

  /**
   * A value whose text is anything other than true or false (in any letter case) makes toBoolean
   * throw.
   */
  def cdata()(implicit ctx: EvaluationContext): Option[Boolean] = valueOf(Schema.CDATA_PROPERTY_NAME).map(v => String.valueOf(v).toBoolean)
}

object Schema {
  val FORMAT_PROPERTY_NAME = "format"
  val LOCALE_PROPERTY_NAME = "locale"
  val CLASS_PROPERTY_NAME = "class"
  val UNIT_PROPERTY_NAME = "unit"
  val CDATA_PROPERTY_NAME = "cdata"
  val MIME_TYPE_PROPERTY_NAME = "mimeType"
  val NS_URI_PROPERTY_NAME = "uri"
  val NS_PREFIX_PROPERTY_NAME = "prefix"
  val DTD_DOC_TYPE = "doctype"

  def empty: Schema = Schema(Seq())
}
