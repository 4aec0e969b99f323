/*
 * Rebuilds an AnnotationArgumentNode from an object value whose CHILDREN array holds exactly two
 * entries: the argument's name, then its value. Each entry is turned back into an AST node through
 * AstNodeConverter, and the name entry must yield a NameIdentifier.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.parser.ast.annotation.AnnotationArgumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

class AnnotationArgumentNodeConverter extends AstNodeConverter[AnnotationArgumentNode] {

  override def getKindValue: String = AnnotationArgumentNodeConverter.KIND

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): AnnotationArgumentNode = {
    // Each CHILDREN element is coerced to an object and evaluated, and a missing field throws.
    val children = selectArray[ObjectSeq](source, CHILDREN, child => ObjectType.coerce(child).evaluate).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field for '${AnnotationArgumentNodeConverter.KIND}'.", UnknownLocation)
    }
    // One entry and three entries both fail here, before any child is converted.
    if (children.size != 2) {
      throw new WeaveRuntimeException(s"'$CHILDREN' size must be 2 field for '${AnnotationArgumentNodeConverter.KIND}'.", UnknownLocation)
    }
    val nameIdentifier = AstNodeConverter.fromValueToAstNode(children.head) match {
      case ni: NameIdentifier => ni
      case unknown => throw new WeaveRuntimeException(s"'${AnnotationArgumentNodeConverter.KIND}' name must be a `${classOf[NameIdentifier].getName}` instance but it was `${unknown.getClass.getName}`.", UnknownLocation)
    }
    // The value entry is not type-checked, so any node kind the conversion yields is accepted.
    val value = AstNodeConverter.fromValueToAstNode(children(1))
    new AnnotationArgumentNode(nameIdentifier, value)
  }
}

object AnnotationArgumentNodeConverter {

  val KIND = "AnnotationArgumentNode"
  
  def apply(): AnnotationArgumentNodeConverter = new AnnotationArgumentNodeConverter()

}
