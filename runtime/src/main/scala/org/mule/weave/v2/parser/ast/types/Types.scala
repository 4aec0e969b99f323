package org.mule.weave.v2.parser.ast.types

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.NamespaceNode
import org.mule.weave.v2.parser.ast.structure.ObjectNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * A type expression, as in `type T = …`, `x as T`, `x is T` or a parameter's type.
  */
trait WeaveTypeNode extends AstNode

/**
  * `String`, `Array<Number>`, `dw::core::Types::Foo`; `asSchema` holds the properties of `String {format: "#.00"}`.
  */
case class TypeReferenceNode(variable: NameIdentifier, typeArguments: Option[Seq[WeaveTypeNode]] = None, asSchema: Option[ObjectNode] = None) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = (variable +: typeArguments.getOrElse(Seq())) ++ asSchema.toSeq
}

/** `{a: String, b?: Number}`; `close` for the exact form `{| … |}`. */
case class ObjectTypeNode(properties: Seq[WeaveTypeNode], close: Boolean = false) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = properties
}

/** A field of an object type; `nameAsAny` for a field that stands for any key (`_: String`). */
case class KeyValueTypeNode(key: WeaveTypeNode, value: WeaveTypeNode, repeated: Boolean = false, optional: Boolean = false, nameAsAny: Boolean = false) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = Seq(key, value)
}

case class KeyTypeNode(name: NameTypeNode, attrs: Seq[WeaveTypeNode] = Seq()) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = name +: attrs
}

/** The name of a key type; None for any name. */
case class NameTypeNode(value: Option[String], ns: Option[NamespaceNode] = None) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = ns.toSeq
}

case class UnionTypeNode(of: Seq[WeaveTypeNode]) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = of
}

case class IntersectionTypeNode(of: Seq[WeaveTypeNode]) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = of
}

case class FunctionParameterTypeNode(name: Option[NameIdentifier], valueType: WeaveTypeNode, optional: Boolean = false) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = name.toSeq :+ valueType
}

/** `(String, Number) -> Boolean`. */
case class FunctionTypeNode(args: Seq[FunctionParameterTypeNode], returnType: WeaveTypeNode) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = args :+ returnType
}

/** A literal as a type: `"a" | "b"`. */
case class LiteralTypeNode(value: AstNode) extends WeaveTypeNode {
  override def children(): Seq[AstNode] = Seq(value)
}
