/*
 * Converts a key-value pair AST node to and from a runtime object value. The object's children
 * field holds a two-element array: the converted key, then the converted value. Both directions
 * hand each side to AstNodeConverter's generic dispatch, so the key and value may be any node kind
 * it supports.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValueBuilder}
import org.mule.weave.v2.parser.ast.structure.KeyValuePairNode
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

object KeyValuePairNodeConverter {
  val KIND = "KeyValuePairNode"

  def apply() = new KeyValuePairNodeConverter
}

class KeyValuePairNodeConverter extends AstNodeConverter[KeyValuePairNode] {
  override def getKindValue: String = KeyValuePairNodeConverter.KIND

  override protected def doFromAstNodeToValue(node: KeyValuePairNode, builder: ObjectValueBuilder): Unit = {
    val key = AstNodeConverter.fromAstNodeToValue(node.key)
    val value = AstNodeConverter.fromAstNodeToValue(node.value)
    // Order matters here, because reading back takes the head as the key and index 1 as the value.
    builder.addPair(CHILDREN, ArrayValue(Seq(key, value)))
  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): KeyValuePairNode = {
    val childrenObj = selectArray(source, CHILDREN, e => ObjectType.coerce(e).evaluate).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field for '${KeyValuePairNodeConverter.KIND}'.", UnknownLocation)
    }
    // An array with one or three entries fails here, rather than dropping a side or inventing one.
    if (childrenObj.size != 2) {
      throw new WeaveRuntimeException(s"'$CHILDREN' size must be 2 field for '${KeyValuePairNodeConverter.KIND}'.", UnknownLocation)
    }
    val key = AstNodeConverter.fromValueToAstNode(childrenObj.head)
    val value = AstNodeConverter.fromValueToAstNode(childrenObj(1))
    KeyValuePairNode(key, value)
  }
}
