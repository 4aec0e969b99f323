package org.mule.weave.v2.parser.ast.conditional

import org.mule.weave.v2.parser.ast.AstNode

/**
  * `if (condition) ifExpr else elseExpr`; `else if` nests another IfNode as elseExpr.
  */
case class IfNode(condition: AstNode, ifExpr: AstNode, elseExpr: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(condition, ifExpr, elseExpr)
}
