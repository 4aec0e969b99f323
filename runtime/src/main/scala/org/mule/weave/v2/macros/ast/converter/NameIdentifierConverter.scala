/*
 * Maps a name identifier to an object that carries its name as a string under the value field, and
 * rebuilds the identifier from that string.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.core.util.ObjectValueUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.{ObjectValueBuilder, StringValue}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

object NameIdentifierConverter {
  val KIND = "NameIdentifier"
}

class NameIdentifierConverter extends AstNodeConverter[NameIdentifier] {
  override def getKindValue: String = NameIdentifierConverter.KIND

  override protected def doFromAstNodeToValue(node: NameIdentifier, builder: ObjectValueBuilder): Unit = {
    // Only the name is stored, so a round trip gives a NameIdentifier built from the name alone.
    builder.addPair(VALUE, StringValue(node.name))
  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): NameIdentifier = {
    // When selectString yields no string for the value field, conversion fails with a
    // WeaveRuntimeException at UnknownLocation, and no default name is used.
    val value = ObjectValueUtils.selectString(source, VALUE).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$VALUE' field for '${NameIdentifierConverter.KIND}'.", UnknownLocation)
    }
    NameIdentifier(value)
  }
}
