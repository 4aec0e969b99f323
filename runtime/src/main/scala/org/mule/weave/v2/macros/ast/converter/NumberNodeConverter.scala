/*
 * Rebuilds a number literal AST node from an object value by reading its VALUE field as a string;
 * the converter reports its kind as "NumberNode" so callers can pick it for such objects.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.core.util.ObjectValueUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.parser.ast.structure.NumberNode
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

object NumberNodeConverter {
  /**
   * Shared by getKindValue and the missing-field error message, so both name the same kind.
   */
  val KIND = "NumberNode"
}

class NumberNodeConverter extends AstNodeConverter[NumberNode] {
  override def getKindValue: String = NumberNodeConverter.KIND

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): NumberNode = {
    // The numeral stays as text and goes to NumberNode unchanged. A missing VALUE string is an
    // error.
    val value = ObjectValueUtils.selectString(source, VALUE).getOrElse {
      // The error uses UnknownLocation, so it points at no source position.
      throw new WeaveRuntimeException(s"Missing '$VALUE' field for '${NumberNodeConverter.KIND}'.", UnknownLocation)
    }
    NumberNode(value)
  }
}
