package org.mule.weave.v2.ts

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.structure._

import scala.collection.mutable

/**
  * A node of the type graph: the inferred type of one AST node, None where it can't be known without running
  * the script.
  */
case class TypeNode(astNode: AstNode, resultType: Option[WeaveType])

/**
  * The types of a script's nodes. Literal data (objects, arrays, strings, numbers, dates …) is typed
  * structurally; other expressions have no type yet.
  */
class TypeGraph(root: AstNode) {

  // By identity: two equal literals at different places are different nodes.
  private val nodes = new java.util.IdentityHashMap[AstNode, TypeNode]()

  def findNode(node: AstNode): Option[TypeNode] = {
    if (!nodes.containsKey(node)) {
      nodes.put(node, TypeNode(node, TypeGraph.infer(node)))
    }
    Option(nodes.get(node))
  }
}

object TypeGraph {

  def apply(root: AstNode): TypeGraph = new TypeGraph(root)

  def infer(node: AstNode): Option[WeaveType] = node match {
    case DocumentNode(_, root) => infer(root)
    case _: StringNode | _: StringInterpolationNode => Some(SimpleType.STRING)
    case _: NumberNode => Some(SimpleType.NUMBER)
    case _: BooleanNode => Some(SimpleType.BOOLEAN)
    case _: NullNode => Some(SimpleType.NULL)
    case _: RegexNode => Some(SimpleType.REGEX)
    case _: FunctionNode => Some(SimpleType.FUNCTION)
    case _: LocalDateNode => Some(SimpleType("Date"))
    case _: DateTimeNode => Some(SimpleType("DateTime"))
    case _: LocalDateTimeNode => Some(SimpleType("LocalDateTime"))
    case _: TimeNode => Some(SimpleType("Time"))
    case _: LocalTimeNode => Some(SimpleType("LocalTime"))
    case _: TimeZoneNode => Some(SimpleType("TimeZone"))
    case _: PeriodNode => Some(SimpleType("Period"))
    case ArrayNode(elements) =>
      val types = elements.map(infer)
      if (types.forall(_.isDefined)) Some(ArrayType(UnionType.of(types.flatten))) else Some(ArrayType(SimpleType.ANY))
    case ObjectNode(elements) => Some(objectType(elements))
    case IfNode(_, ifExpr, elseExpr) =>
      for (a <- infer(ifExpr); b <- infer(elseExpr)) yield UnionType.of(Seq(a, b))
    case _ => None
  }

  private def objectType(elements: Seq[AstNode]): ObjectType = {
    val properties = mutable.ArrayBuffer[KeyValuePairType]()
    var open = false
    elements.foreach {
      case KeyValuePairNode(KeyNode(StringNode(name, _), _, _), value) =>
        properties += KeyValuePairType(name, infer(value).getOrElse(SimpleType.ANY))
      case ConditionalNode(KeyValuePairNode(KeyNode(StringNode(name, _), _, _), value), _) =>
        properties += KeyValuePairType(name, infer(value).getOrElse(SimpleType.ANY), optional = true)
      case _ => open = true
    }
    ObjectType(properties, open)
  }
}
