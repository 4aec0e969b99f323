/*
 * Converts an object AST node to an object value that lists each element's converted form under
 * the children field, and converts it back child by child through AstNodeConverter's dispatch.
 * Element order is kept in both directions.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValueBuilder}
import org.mule.weave.v2.parser.ast.structure.ObjectNode
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

object ObjectNodeConverter {
  val KIND = "ObjectNode"

  def apply() = new ObjectNodeConverter
}

class ObjectNodeConverter extends AstNodeConverter[ObjectNode] {

  override def getKindValue: String = ObjectNodeConverter.KIND

  override protected def doFromAstNodeToValue(node: ObjectNode, builder: ObjectValueBuilder): Unit = {
    val children = node.elements.map(element => {
      AstNodeConverter.fromAstNodeToValue(element)
    })
    // An object with no elements still gets a children field, holding an empty array.
    builder.addPair(CHILDREN, ArrayValue(children))
  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): ObjectNode = {
    // Each array entry is coerced to an object before conversion. A missing children field is an
    // error, while an empty array gives an ObjectNode with no fields.
    val children = selectArray(source, CHILDREN, e => ObjectType.coerce(e).evaluate).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field for '${ObjectNodeConverter.KIND}'.", UnknownLocation)
    }
    //This could be not only keys/values
    val fields = children.map { element =>
      AstNodeConverter.fromValueToAstNode(element)
    }
    ObjectNode(fields)
  }

}
