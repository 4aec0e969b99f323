/*
 * Converts ArrayNode trees to and from object values. Each element, converted by AstNodeConverter,
 * is stored as one entry of the CHILDREN array in the same order.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValueBuilder, Value}
import org.mule.weave.v2.parser.ast.structure.ArrayNode
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

class ArrayNodeConverter extends AstNodeConverter[ArrayNode] {

  override def getKindValue: String = ArrayNodeConverter.KIND

  override protected def doFromAstNodeToValue(node: ArrayNode, builder: ObjectValueBuilder): Unit = {
    // An empty ArrayNode yields an empty CHILDREN array.
    val children: Seq[Value[_]] = node.elements.map(element => {
      AstNodeConverter.fromAstNodeToValue(element)
    })
    builder.addPair(CHILDREN, ArrayValue(children))
  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): ArrayNode = {
    // Elements are coerced to objects and evaluated, and only a missing field throws. No element
    // count or kind is checked.
    val children = selectArray[ObjectSeq](source, CHILDREN, argVal => ObjectType.coerce(argVal).evaluate).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field for '${ArrayNodeConverter.KIND}'.", UnknownLocation)
    }
    // Order is kept, so element i of the rebuilt node comes from entry i of CHILDREN.
    val elements = children.map(AstNodeConverter.fromValueToAstNode(_))
    new ArrayNode(elements)
  }
}

object ArrayNodeConverter {

  val KIND = "ArrayNode"

  def apply(): ArrayNodeConverter = new ArrayNodeConverter()

}
