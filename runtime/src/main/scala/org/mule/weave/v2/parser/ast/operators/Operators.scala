package org.mule.weave.v2.parser.ast.operators

import org.mule.weave.v2.grammar.BinaryOpIdentifier
import org.mule.weave.v2.grammar.TernaryOpIdentifier
import org.mule.weave.v2.grammar.UnaryOpIdentifier
import org.mule.weave.v2.parser.ast.AstNode

/**
  * An operator with two operands, selectors included: `a.b` is a BinaryOpNode(ValueSelectorOpId, a, NameNode(b)).
  */
case class BinaryOpNode(opId: BinaryOpIdentifier, lhs: AstNode, rhs: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(lhs, rhs)
}

case class UnaryOpNode(opId: UnaryOpIdentifier, rhs: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(rhs)
}

/**
  * `a replace b with c` is TernaryOpNode(ReplaceOpId, a, b, c).
  */
case class TernaryOpNode(opId: TernaryOpIdentifier, first: AstNode, second: AstNode, third: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(first, second, third)
}
