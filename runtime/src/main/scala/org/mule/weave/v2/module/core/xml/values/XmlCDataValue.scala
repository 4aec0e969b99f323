/*
 * Wraps CDATA text as a string value: evaluate returns the stored content unchanged, while schema
 * reports XmlTypes.cdataSchema rather than a plain string schema.
 */
package org.mule.weave.v2.module.core.xml.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.core.xml.writer.XmlTypes

class XmlCDataValue(val content: String) extends StringValue with EmptyLocationCapable {

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = XmlTypes.cdataSchema

  override def evaluate(implicit ctx: EvaluationContext): String = content
}
