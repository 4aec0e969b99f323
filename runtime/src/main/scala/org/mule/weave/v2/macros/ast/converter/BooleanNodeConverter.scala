/*
 * Rebuilds a BooleanNode from its object form, passing the 'value' string unchanged to the node
 * constructor and throwing when that field is missing. Writing the object form is left to the
 * trait's inherited default logic.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.core.util.ObjectValueUtils._
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.exception.WeaveRuntimeException

class BooleanNodeConverter extends AstNodeConverter[BooleanNode] {

  import org.mule.weave.v2.macros.ast.converter.BooleanNodeConverter.KIND

  override def getKindValue: String = KIND

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): BooleanNode = {
    val value = selectString(source, VALUE)
      .getOrElse(throw WeaveRuntimeException(s"Missing '$VALUE' field for '$KIND'.", UnknownLocation))
    new BooleanNode(value)
  }
}

object BooleanNodeConverter {
  /**
   * Tag written under 'kind' and matched by the dispatcher to pick this converter on the way back.
   */
  val KIND: String = "BooleanNode"
}
