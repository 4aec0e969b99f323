/*
 * Converts parser AST nodes to and from DataWeave object values. A node becomes an object holding
 * a 'kind' string plus either a 'value' string or a 'children' array, and that object can be
 * turned back into a node. The companion's two entry points dispatch to a per-type converter, one
 * on the node's runtime class and the other on the 'kind' field, with each converter found by
 * implicit lookup. Converters call those entry points again for nested nodes, so both directions
 * recurse through the whole tree.
 */
package org.mule.weave.v2.macros.ast.converter

import org.mule.weave.v2.core.exception.WeaveIllegalArgumentException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.values.{ArrayValue, NameValue, ObjectValueBuilder, StringValue, Value}
import org.mule.weave.v2.core.util.ObjectValueUtils._
import org.mule.weave.v2.parser.ast.{AstNode, LiteralValueAstNode}
import org.mule.weave.v2.parser.ast.annotation.{AnnotationArgumentNode, AnnotationNode}
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.exception.WeaveRuntimeException

/**
  * Allows to convert between a specific AstNode and its ObjectValue representation.
  */
trait AstNodeConverter[T <: AstNode] {

  val VALUE = "value"
  val CHILDREN = "children"

  /**
   * Must equal the KIND constant that the companion's fromValueToAstNode matches for this
   * converter, or values it writes cannot be read back.
   */
  def getKindValue: String

  /**
   * The kind pair is added before the subclass hook runs, so every converted object carries 'kind'
   * whatever the hook adds.
   */
  def fromAstNodeToValue(node: T): Value[_] = {
    val builder: ObjectValueBuilder = new ObjectValueBuilder()
    builder.addPair(AstNodeConverter.KIND, StringValue(getKindValue))

    doFromAstNodeToValue(node, builder)

    builder.build
  }

  /**
   * Default layout: a literal node keeps only its text under 'value'; any other node gets a
   * 'children' array built by sending each child back through the companion dispatcher, so a
   * single unsupported child makes the whole conversion throw.
   */
  protected def doFromAstNodeToValue(node: T, builder: ObjectValueBuilder): Unit = {
    node match {
      case node: LiteralValueAstNode => builder.addPair(VALUE, StringValue(node.literalValue))
      case _ =>
        val children = node.children.map(child => AstNodeConverter.fromAstNodeToValue(child))
        builder.addPair(CHILDREN, ArrayValue(children))
    }
  }

  /**
   * Receives the whole object, including the 'kind' field the dispatcher has already matched.
   */
  def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): T

  /**
   * Returns None when the property is absent, leaving each caller to decide whether that is an
   * error; otherwise the value is coerced to an array, evaluated, and each item mapped in order.
   */
  protected def selectArray[O](source: ObjectSeq, propertyName: String, mapper: Value[_] => O)(implicit ctx: EvaluationContext): Option[Seq[O]] = {

    source.keyValueOf(NameValue(propertyName))
          .map(kvp => ArrayType.coerce(kvp._2).evaluate.toSeq.map(item => mapper(item)))

  }

}

object AstNodeConverter {

  /**
   * Written by every converter and read back by extractKind to choose the reverse converter.
   */
  val KIND = "kind"

  // Parser AST
  implicit object NameIdentifierConverter$ extends NameIdentifierConverter

  /**
   * These singletons are the implicit AstNodeConverter[T] instances the private helpers below
   * resolve; the trait is invariant in T, so each type argument selects only its own converter.
   */
  implicit object BooleanNodeConverter$ extends BooleanNodeConverter

  implicit object NumberNodeConverter$ extends NumberNodeConverter

  implicit object StringNodeConverter$ extends StringNodeConverter

  implicit object ArrayNodeConverter$ extends ArrayNodeConverter

  implicit object KeyNodeConverter$ extends KeyNodeConverter

  implicit object KeyValuePairNodeConverter$ extends KeyValuePairNodeConverter

  implicit object ObjectNodeConverter$ extends ObjectNodeConverter

  // Annotations
  implicit object AnnotationArgumentNodeConverter$ extends AnnotationArgumentNodeConverter

  implicit object AnnotationNodeConverter$ extends AnnotationNodeConverter

  /**
    * Generates an ObjectValue from the provided AstNode.
    */
  def fromAstNodeToValue[T <: AstNode](node: T): Value[_] = {
    // Cases are tried top to bottom and the first match wins; the explicit type argument on each
    // call fixes which implicit converter handles the node.
    node match {
      // Parser AST
      case node: NameIdentifier           => doFromAstNodeToValue[NameIdentifier](node)
      case node: BooleanNode              => doFromAstNodeToValue[BooleanNode](node)
      case node: NumberNode               => doFromAstNodeToValue[NumberNode](node)
      case node: StringNode               => doFromAstNodeToValue[StringNode](node)
      case node: ArrayNode                => doFromAstNodeToValue[ArrayNode](node)
      case node: KeyNode                  => doFromAstNodeToValue[KeyNode](node)
      case node: KeyValuePairNode         => doFromAstNodeToValue[KeyValuePairNode](node)
      case node: ObjectNode               => doFromAstNodeToValue[ObjectNode](node)
      // Annotations
      case node: AnnotationArgumentNode   => doFromAstNodeToValue[AnnotationArgumentNode](node)
      case node: AnnotationNode           => doFromAstNodeToValue[AnnotationNode](node)
      case _                              =>
        // The error message names the node's class.
        throw WeaveIllegalArgumentException(s"Unsupported AST node to DW code ASTNode. Node: ${node.getClass}", UnknownLocation)
    }
  }

  /**
   * Only resolves the implicit converter for T and delegates to it.
   */
  private def doFromAstNodeToValue[T <: AstNode](node: T)(implicit transformer: AstNodeConverter[T]): Value[_] = {
    transformer.fromAstNodeToValue(node)
  }

  /**
    * Generates an AstNode from the provided ObjectValue.
    * The resulting AstNode is based on the structure specified in the ObjectValue.
    */
  def fromValueToAstNode(source: ObjectSeq)(implicit ctx: EvaluationContext): AstNode = {
    val kind = extractKind(source)
    // The kind string is compared by equality with each converter companion's KIND constant; an
    // unknown kind throws.
    kind match {
      // Parser AST
      case NameIdentifierConverter.KIND   => doFromValueToAstNode[NameIdentifier](source)
      case BooleanNodeConverter.KIND      => doFromValueToAstNode[BooleanNode](source)
      case NumberNodeConverter.KIND       => doFromValueToAstNode[NumberNode](source)
      case StringNodeConverter.KIND       => doFromValueToAstNode[StringNode](source)
      case ArrayNodeConverter.KIND        => doFromValueToAstNode[ArrayNode](source)
      case KeyNodeConverter.KIND          => doFromValueToAstNode[KeyNode](source)
      case KeyValuePairNodeConverter.KIND => doFromValueToAstNode[KeyValuePairNode](source)
      case ObjectNodeConverter.KIND       => doFromValueToAstNode[ObjectNode](source)
      // Annotations
      case AnnotationArgumentNodeConverter.KIND => doFromValueToAstNode[AnnotationArgumentNode](source)
      case AnnotationNodeConverter.KIND         => doFromValueToAstNode[AnnotationNode](source)
      case _ =>
        throw WeaveIllegalArgumentException(s"Unsupported from DW Code to ASTNode transformation. Kind: $kind", UnknownLocation)
    }
  }

  private def doFromValueToAstNode[T <: AstNode](source: ObjectSeq)(implicit transformer: AstNodeConverter[T], ctx: EvaluationContext): AstNode = {
    transformer.fromValueToAstNode(source)
  }

  private def extractKind(source: ObjectSeq)(implicit ctx: EvaluationContext): String = {
    // A source without a 'kind' string fails here, before any converter runs.
    selectString(source, KIND)
      .getOrElse(throw WeaveRuntimeException(s"Missing required '$KIND' field for 'AstNode'.", UnknownLocation))
  }
}
