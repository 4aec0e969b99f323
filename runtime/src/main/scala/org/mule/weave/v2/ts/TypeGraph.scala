package org.mule.weave.v2.ts

import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.TypeDirective
import org.mule.weave.v2.parser.ast.header.directives.VarDirective
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.operators.UnaryOpNode
import org.mule.weave.v2.parser.ast.selectors.NullSafeNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.scope.Reference
import org.mule.weave.v2.scope.ScopesNavigator

import scala.collection.mutable

/**
  * A node of the type graph: the inferred type of one AST node, None where it can't be known without running
  * the script.
  */
case class TypeNode(astNode: AstNode, resultType: Option[WeaveType])

/**
  * The types of a script's nodes. Literal data (objects, arrays, strings, numbers, dates …) is typed
  * structurally, a reference to an input of the context by the input's type (inputs), `.name` on an object type
  * (or an array of them) by the field's type, an operator by its operands' types, a reference to a `var` by its
  * value's type, one to a `fun` by the function type its declared parameter and result types give, and a call by
  * the declared result type of the function it calls (`map` and `flatMap` an array of their lambda's type, with
  * its parameters typed by the items, `filter` the array's own). What can't be known without running the script
  * has no type.
  */
class TypeGraph(root: AstNode, scope: Option[ScopesNavigator] = None, inputs: Map[String, WeaveType] = Map()) {

  import TypeGraph._

  // By identity: two equal literals at different places are different nodes.
  private val nodes = new java.util.IdentityHashMap[AstNode, TypeNode]()

  private lazy val resolver: WeaveTypeReferenceResolver = scope.map(new ScopeGraphTypeReferenceResolver(_)).getOrElse(_ => None)

  def findNode(node: AstNode): Option[TypeNode] = {
    if (!nodes.containsKey(node)) {
      // Marked first, so that a node whose type depends on itself (a recursive `var`) has none.
      nodes.put(node, TypeNode(node, None))
      nodes.put(node, TypeNode(node, infer(node)))
    }
    Option(nodes.get(node))
  }

  private def typeOf(node: AstNode): Option[WeaveType] = findNode(node).flatMap(_.resultType)

  private def declaration(reference: AstNode): Option[(Reference, AstNode)] = {
    scope.flatMap(s => s.resolveReference(reference).flatMap(r => s.declarationOf(r).map((r, _))))
  }

  /**
    * The type of what a reference names: an input of the context, a `var`, a `fun` or a parameter.
    */
  private def referenceType(reference: VariableReferenceNode): Option[WeaveType] = declaration(reference) match {
    case None => inputs.get(reference.variable.name)
    case Some((_, declared)) => declarationType(declared)
  }

  /**
    * The type of what a declaration names: a `var`, a `fun`, a parameter, or the type of a `type` directive.
    */
  def declarationType(declared: AstNode): Option[WeaveType] = declared match {
    case VarDirective(_, _, Some(wtype), _) => Some(WeaveType(wtype, resolver))
    case VarDirective(_, value, None, _) => typeOf(value)
    case FunctionDirectiveNode(_, function, _) => Some(functionType(function))
    case parameter: FunctionParameter => parameter.wtype.map(WeaveType(_, resolver)).orElse(lambdaParameterType(parameter))
    case TypeDirective(_, wtype, _) => Some(WeaveType(wtype, resolver))
    case _ => None
  }

  private def functionType(function: FunctionNode): FunctionType = {
    FunctionType(function.params.paramList.map(p => FunctionTypeParameter(p.variable.name, p.wtype.map(WeaveType(_, resolver)).getOrElse(SimpleType.ANY), p.defaultValue.isDefined)),
      function.returnType.map(WeaveType(_, resolver)).getOrElse(SimpleType.ANY))
  }

  /**
    * The parameters of a lambda handed to `map`, `flatMap` or `filter`: the item, then its index.
    */
  private def lambdaParameterType(parameter: FunctionParameter): Option[WeaveType] = {
    val navigator = scope.get.astNavigator
    val call = for {
      params <- navigator.parentOf(parameter)
      lambda <- navigator.parentOf(params)
      args <- navigator.parentOf(lambda)
      call <- navigator.parentOf(args)
    } yield (params, lambda, args, call)
    call match {
      case Some((params: FunctionParameters, lambda, FunctionCallParametersNode(Seq(items, second)), call: FunctionCallNode))
        if (second eq lambda) && coreFunction(call).exists(ITEM_FUNCTIONS.contains) =>
        (params.paramList.indexWhere(_ eq parameter), typeOf(items)) match {
          case (0, Some(ArrayType(item))) => Some(item)
          case (1, _) => Some(SimpleType.NUMBER)
          case _ => None
        }
      case _ => None
    }
  }

  private def coreFunction(call: FunctionCallNode): Option[String] = call.function match {
    case v: VariableReferenceNode => declaration(v).collect({ case (r, _) if r.moduleSource.contains(NameIdentifier.CORE_MODULE) => r.referencedNode.name })
    case _ => None
  }

  private def callType(call: FunctionCallNode): Option[WeaveType] = (coreFunction(call), call.args.args) match {
    case (Some("map"), Seq(_, lambda)) => typeOf(lambdaBody(lambda)).map(ArrayType)
    case (Some("flatMap"), Seq(_, lambda)) => typeOf(lambdaBody(lambda)).collect({ case a: ArrayType => a })
    case (Some("filter"), Seq(items, _)) => typeOf(items).collect({ case a: ArrayType => a })
    case _ => typeOf(call.function).collect({ case FunctionType(_, result) if result != SimpleType.ANY => result })
  }

  private def lambdaBody(lambda: AstNode): AstNode = lambda match {
    case FunctionNode(_, body, _) => body
    case other => other
  }

  private def infer(node: AstNode): Option[WeaveType] = {
    node match {
      case DocumentNode(_, root) => typeOf(root)
      case DoBlockNode(_, body) => typeOf(body)
      case v: VariableReferenceNode => referenceType(v)
      case call: FunctionCallNode => callType(call)
      case NullSafeNode(selector) => typeOf(selector)
      case BinaryOpNode(ValueSelectorOpId, lhs, NameNode(StringNode(name, _), _)) => typeOf(lhs).flatMap(field(_, name))
      case BinaryOpNode(op, lhs, rhs) if NUMBER_OPERATORS.contains(op) =>
        Some(SimpleType.NUMBER).filter(number => typeOf(lhs).contains(number) && typeOf(rhs).contains(number))
      case BinaryOpNode(op, _, _) if BOOLEAN_OPERATORS.contains(op) => Some(SimpleType.BOOLEAN)
      case BinaryOpNode(AsOpId, _, wtype: WeaveTypeNode) => Some(WeaveType(wtype, resolver))
      case BinaryOpNode(DefaultOpId, lhs, rhs) => for (a <- typeOf(lhs); b <- typeOf(rhs)) yield UnionType.of(Seq(a, b))
      case BinaryOpNode(ConcatOpId, lhs, rhs) => (typeOf(lhs), typeOf(rhs)) match {
        case (Some(SimpleType.STRING), Some(SimpleType.STRING)) => Some(SimpleType.STRING)
        case (Some(ArrayType(a)), Some(ArrayType(b))) => Some(ArrayType(UnionType.of(Seq(a, b).filter(_ != SimpleType.NOTHING))))
        case _ => None
      }
      case UnaryOpNode(NotOpId | BangOpId, _) => Some(SimpleType.BOOLEAN)
      case UnaryOpNode(MinusOpId, operand) => typeOf(operand).filter(_ == SimpleType.NUMBER)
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
        val types = elements.map(typeOf)
        if (types.forall(_.isDefined)) Some(ArrayType(UnionType.of(types.flatten))) else Some(ArrayType(SimpleType.ANY))
      case ObjectNode(elements) => Some(objectType(elements, typeOf))
      case IfNode(_, ifExpr, elseExpr) =>
        for (a <- typeOf(ifExpr); b <- typeOf(elseExpr)) yield UnionType.of(Seq(a, b))
      case _ => None
    }
  }
}

object TypeGraph {

  private val ITEM_FUNCTIONS = Set("map", "flatMap", "filter")

  private val NUMBER_OPERATORS: Set[BinaryOpIdentifier] = Set(AdditionOpId, SubtractionOpId, MultiplicationOpId, DivisionOpId)

  private val BOOLEAN_OPERATORS: Set[BinaryOpIdentifier] = Set(EqOpId, NotEqOpId, GreaterThanOpId, GreaterOrEqualThanOpId, LessThanOpId,
    LessOrEqualThanOpId, SimilarOpId, AndOpId, OrOpId, IsOpId)

  def apply(root: AstNode): TypeGraph = new TypeGraph(root)

  def apply(root: AstNode, scope: ScopesNavigator, inputs: Map[String, WeaveType]): TypeGraph = new TypeGraph(root, Some(scope), inputs)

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
