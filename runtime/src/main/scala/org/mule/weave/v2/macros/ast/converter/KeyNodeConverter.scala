/*
 * Converts a KeyNode by storing its key name, converted by the dispatcher, as the only entry of a
 * 'children' array. Reading it back requires exactly one child object there and hands that child
 * to the dispatcher, so the key name may be any node kind the dispatcher supports.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValueBuilder}
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

class KeyNodeConverter extends AstNodeConverter[KeyNode] {

  import org.mule.weave.v2.macros.ast.converter.KeyNodeConverter.KIND

  override def getKindValue: String = KIND

  /**
   * Replaces the generic children walk so only keyName is written, e.g. {kind: "KeyNode",
   * children: [<keyName as object>]}.
   */
  override protected def doFromAstNodeToValue(node: KeyNode, builder: ObjectValueBuilder): Unit = {
    val key = AstNodeConverter.fromAstNodeToValue(node.keyName)
    builder.addPair(CHILDREN, ArrayValue(Seq(key)))
  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): KeyNode = {

    val childrenObj =
      // Each child is coerced to an object because the dispatcher needs an ObjectSeq to read its
      // 'kind'.
      selectArray(source, CHILDREN, child => ObjectType.coerce(child).evaluate)
        .getOrElse(throw WeaveRuntimeException(s"Missing '$CHILDREN' field for '$KIND'.", UnknownLocation))

    // An empty or longer array is rejected, since a KeyNode is built from exactly one key.
    if (childrenObj.size != 1) {
      throw WeaveRuntimeException(s"'$CHILDREN' size must be 1 field for '$KIND'.", UnknownLocation)
    }

    val key = AstNodeConverter.fromValueToAstNode(childrenObj.head)
    new KeyNode(key)
  }
}

object KeyNodeConverter {
  val KIND: String = "KeyNode"

  def apply(): KeyNodeConverter = new KeyNodeConverter()
}
