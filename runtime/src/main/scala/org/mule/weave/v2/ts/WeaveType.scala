package org.mule.weave.v2.ts

import org.mule.weave.v2.grammar.literals.TypeLiteral
import org.mule.weave.v2.parser.ast.types._
import org.mule.weave.v2.utils.WeaveTypeEmitter

/**
  * The static type of an expression, as the type-check phase infers it.
  */
sealed trait WeaveType {
  override def toString: String = WeaveTypeEmitter.toString(this)

  /**
    * The text of the type, object fields each on a line with `prettyPrint`, function parameters with their
    * names with `paramNames`.
    */
  def toString(prettyPrint: Boolean, paramNames: Boolean): String = WeaveTypeEmitter.toString(this, prettyPrint, paramNames)
}

object WeaveType {

  /**
    * The type a type expression states: `Array<String>`, `{a: Number}`, `(n: Number) -> String`, `"a" | Null`;
    * a name that is no built-in type is the type the resolver finds for it, else Any.
    */
  def apply(typeExpression: WeaveTypeNode, resolver: WeaveTypeReferenceResolver): WeaveType = {
    def of(node: WeaveTypeNode): WeaveType = WeaveType(node, resolver)
    typeExpression match {
      case TypeReferenceNode(name, Some(Seq(item)), _) if name.name == TypeLiteral.ARRAY_TYPE_NAME => ArrayType(of(item))
      case TypeReferenceNode(name, _, _) if TypeLiteral.ALL.contains(name.name) => SimpleType(name.name)
      case reference: TypeReferenceNode => resolver.resolve(reference).getOrElse(SimpleType.ANY)
      case ObjectTypeNode(properties, _) =>
        val fields = properties.collect({
          case KeyValueTypeNode(KeyTypeNode(NameTypeNode(Some(name), _), _), value, _, optional, false) => KeyValuePairType(name, of(value), optional)
        })
        ObjectType(fields, fields.size < properties.size)
      case UnionTypeNode(types) => UnionType.of(types.map(of))
      case FunctionTypeNode(params, result) =>
        FunctionType(params.map(p => FunctionTypeParameter(p.name.map(_.name).getOrElse(""), of(p.valueType), p.optional)), of(result))
      case LiteralTypeNode(value) => TypeGraph(value).findNode(value).flatMap(_.resultType).getOrElse(SimpleType.ANY)
      case _ => SimpleType.ANY
    }
  }
}

/**
  * A type known by its name alone: `String`, `Number`, `Date` …
  */
case class SimpleType(name: String) extends WeaveType

object SimpleType {
  val ANY = SimpleType(TypeLiteral.ANY_TYPE_NAME)
  val NOTHING = SimpleType(TypeLiteral.NOTHING_TYPE_NAME)
  val NULL = SimpleType(TypeLiteral.NULL_TYPE_NAME)
  val STRING = SimpleType(TypeLiteral.STRING_TYPE_NAME)
  val NUMBER = SimpleType(TypeLiteral.NUMBER_TYPE_NAME)
  val BOOLEAN = SimpleType(TypeLiteral.BOOLEAN_TYPE_NAME)
  val REGEX = SimpleType(TypeLiteral.REGEX_TYPE_NAME)
  val FUNCTION = SimpleType(TypeLiteral.FUNCTION_TYPE_NAME)
}

case class ArrayType(of: WeaveType) extends WeaveType

/**
  * A field of an object type; `optional` when the field is only there under a condition.
  */
case class KeyValuePairType(name: String, value: WeaveType, optional: Boolean = false)

/**
  * An object type; `open` when some of its fields are not known (a dynamic key or a spread object).
  */
case class ObjectType(properties: Seq[KeyValuePairType], open: Boolean = false) extends WeaveType

/**
  * A parameter of a function type: `name` is empty where the type names none, as in `(String) -> Number`.
  */
case class FunctionTypeParameter(name: String, wtype: WeaveType, optional: Boolean = false)

/**
  * `(n: Number, s: String) -> Boolean`.
  */
case class FunctionType(params: Seq[FunctionTypeParameter], returnType: WeaveType) extends WeaveType

case class UnionType(of: Seq[WeaveType]) extends WeaveType

object UnionType {

  /**
    * The union of the given types, each once; a single type stands for itself.
    */
  def of(types: Seq[WeaveType]): WeaveType = {
    val distinct = types.flatMap {
      case UnionType(inner) => inner
      case other => Seq(other)
    }.distinct
    distinct match {
      case Seq() => SimpleType.NOTHING
      case Seq(single) => single
      case many => UnionType(many)
    }
  }
}
