package org.mule.weave.v2.parser.ast.selectors

import org.mule.weave.v2.parser.ast.AstNode

/**
  * A selector that gives null when its left side is null, instead of failing: every selector is parsed into one.
  */
case class NullSafeNode(selector: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(selector)
}

/**
  * `a.b!`: the selection must give a value; null is an error.
  */
case class NullUnSafeNode(selector: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(selector)
}

/**
  * `a.b?`: true when the selection gives a value.
  */
case class ExistenceSelectorNode(selectable: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(selectable)
}
