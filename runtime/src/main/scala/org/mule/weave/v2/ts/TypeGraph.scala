package org.mule.weave.v2.ts

import org.mule.weave.v2.grammar.ValueSelectorOpId
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.selectors.NullSafeNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.scope.ScopesNavigator

import scala.collection.mutable

/**
  * A node of the type graph: the inferred type of one AST node, None where it can't be known without running
  * the script.
  */
case class TypeNode(astNode: AstNode, resultType: Option[WeaveType])

/**
  * The types of a script's nodes. Literal data (objects, arrays, strings, numbers, dates …) is typed
  * structurally, a reference to an input of the context by the input's type (inputs), and `.name` on an
  * object type (or an array of them) by the field's type; other expressions have no type yet.
  */
class TypeGraph(root: AstNode, scope: Option[ScopesNavigator] = None, inputs: Map[String, WeaveType] = Map()) {

  // By identity: two equal literals at different places are different nodes.
  private val nodes = new java.util.IdentityHashMap[AstNode, TypeNode]()

  def findNode(node: AstNode): Option[TypeNode] = {
    if (!nodes.containsKey(node)) {
      nodes.put(node, TypeNode(node, TypeGraph.infer(node, inputType)))
    }
    Option(nodes.get(node))
  }

  /**
    * The type of the input a reference names; a name declared in the script itself is no input.
    */
  private def inputType(reference: VariableReferenceNode): Option[WeaveType] = {
    val declared = scope.flatMap(_.resolveReference(reference)).exists(r => r.moduleSource.isDefined || (r.referencedNode.location() ne UnknownLocation))
    if (declared) None else inputs.get(reference.variable.name)
  }
}

object TypeGraph {

  def apply(root: AstNode): TypeGraph = new TypeGraph(root)

  def apply(root: AstNode, scope: ScopesNavigator, inputs: Map[String, WeaveType]): TypeGraph = new TypeGraph(root, Some(scope), inputs)

  def infer(node: AstNode, inputType: VariableReferenceNode => Option[WeaveType] = _ => None): Option[WeaveType] = {
    def infer(node: AstNode): Option[WeaveType] = TypeGraph.infer(node, inputType)
    node match {
      case DocumentNode(_, root) => infer(root)
      case v: VariableReferenceNode => inputType(v)
      case NullSafeNode(selector) => infer(selector)
      case BinaryOpNode(ValueSelectorOpId, lhs, NameNode(StringNode(name, _), _)) => infer(lhs).flatMap(field(_, name))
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
      case ObjectNode(elements) => Some(objectType(elements, infer))
      case IfNode(_, ifExpr, elseExpr) =>
        for (a <- infer(ifExpr); b <- infer(elseExpr)) yield UnionType.of(Seq(a, b))
      case _ => None
    }
  }

  private def field(wtype: WeaveType, name: String): Option[WeaveType] = wtype match {
    case ObjectType(properties, _) => properties.find(_.name == name).map(_.value)
    case ArrayType(item) => field(item, name).map(ArrayType)
    case _ => None
  }

  private def objectType(elements: Seq[AstNode], infer: AstNode => Option[WeaveType]): ObjectType = {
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
