/*
 * Rebuilds a string literal node from the string stored under an object value's value field.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.core.util.ObjectValueUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.parser.ast.structure.{QuotedStringNode, StringNode}
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

object StringNodeConverter {
  val KIND = "StringNode"

  def apply() = new StringNodeConverter
}

class StringNodeConverter extends AstNodeConverter[StringNode] {

  override def getKindValue: String = StringNodeConverter.KIND

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): StringNode = {
    val value = ObjectValueUtils.selectString(source, VALUE).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$VALUE' field for '${StringNodeConverter.KIND}'.", UnknownLocation)
    }
    // Every result is a QuotedStringNode, and the string is used exactly as read, so an empty
    // string gives an empty literal.
    QuotedStringNode(value)
  }
}
