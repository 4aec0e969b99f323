package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.parser.ast.AstNode

/**
  * A reference to a variable, function, input or imported name; `$`, `$$` and `$$$` too.
  */
case class VariableReferenceNode(variable: NameIdentifier) extends AstNode {
  override def children(): Seq[AstNode] = Seq(variable)
}
