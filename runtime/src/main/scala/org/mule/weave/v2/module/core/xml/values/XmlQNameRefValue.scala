/*
 * Wraps a qualified-name reference as a string value: evaluate yields only the content text, and
 * the prefix and namespace URI travel in the schema built by XmlTypes.qnameRefValueType.
 */
package org.mule.weave.v2.module.core.xml.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.core.xml.writer.XmlTypes

class XmlQNameRefValue(val content: String, val prefix:String, val uri:String) extends StringValue with EmptyLocationCapable {

  /**
   * Each call builds a new schema from the prefix and uri fixed at construction.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = Some(XmlTypes.qnameRefValueType(prefix, uri))

  override def evaluate(implicit ctx: EvaluationContext): String = content
}

object XmlQNameRefValue{
  def apply(content:String, prefix:String, uri:String): XmlQNameRefValue = new XmlQNameRefValue(content,prefix,uri)
}
