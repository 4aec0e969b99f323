/*
 * Converts AnnotationNode trees to and from object values by storing the annotation's parts as a
 * flat CHILDREN array. The name always comes first and each argument follows in order. Converting
 * a value back therefore reads the head as the name and the tail as the arguments, and each part
 * goes through AstNodeConverter.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValueBuilder, Value}
import org.mule.weave.v2.parser.ast.annotation.{AnnotationArgumentNode, AnnotationArgumentsNode, AnnotationNode}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation

class AnnotationNodeConverter extends AstNodeConverter[AnnotationNode] {

  override def getKindValue: String = AnnotationNodeConverter.KIND

  override protected def doFromAstNodeToValue(node: AnnotationNode, builder: ObjectValueBuilder): Unit = {
    val nameIdentifier = AstNodeConverter.fromAstNodeToValue(node.name)
    // With a name and two arguments, children has three entries; with args of None it holds only
    // the name.
    val children: Seq[Value[_]] = node.args match {
      case Some(annotationArgumentsNode) =>
        val args: Seq[Value[_]] = annotationArgumentsNode.args.map(arg => {
          AstNodeConverter.fromAstNodeToValue(arg)
        })
        nameIdentifier +: args
      case None => Seq(nameIdentifier)
    }
    builder.addPair(CHILDREN, ArrayValue(children))

  }

  override def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): AnnotationNode = {
    // Each CHILDREN element is coerced to an object and evaluated, and a missing field throws.
    val children = selectArray[ObjectSeq](source, CHILDREN, child => ObjectType.coerce(child).evaluate).getOrElse {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field for '${AnnotationNodeConverter.KIND}'.", UnknownLocation)
    }
    // An empty array has no name entry, so it is rejected before children.head is read.
    if (children.isEmpty) {
      throw new WeaveRuntimeException(s"Missing '$CHILDREN' field can not be empty for '${AnnotationNodeConverter.KIND}'.", UnknownLocation)
    }

    val nameIdentifier = AstNodeConverter.fromValueToAstNode(children.head) match {
      case ni: NameIdentifier => ni
      case unknown => throw new WeaveRuntimeException(s"'${AnnotationNodeConverter.KIND}' name must be a `${classOf[NameIdentifier].getName}` instance but it was `${unknown.getClass.getName}`.", UnknownLocation)
    }

    // Every entry after the first must convert to an AnnotationArgumentNode, and the first entry
    // of any other kind aborts the whole conversion.
    val args = children.tail.map(argObj => {
      AstNodeConverter.fromValueToAstNode(argObj) match {
        case ai: AnnotationArgumentNode => ai
        case unknown => throw new WeaveRuntimeException(s"'${AnnotationNodeConverter.KIND}' arguments must be `${classOf[AnnotationArgumentNode].getName}` instances but it was `${unknown.getClass.getName}`.", UnknownLocation)
      }
    })

    // Args are always wrapped in Some, so a one-entry CHILDREN array comes back as Some of an
    // empty argument list. That includes an array written for args of None.
    val annotationArgumentsNode = AnnotationArgumentsNode(args)
    AnnotationNode(nameIdentifier, Some(annotationArgumentsNode))
  }
}

object AnnotationNodeConverter {

  val KIND = "AnnotationNode"

  def apply(): AnnotationNodeConverter = new AnnotationNodeConverter()

}
