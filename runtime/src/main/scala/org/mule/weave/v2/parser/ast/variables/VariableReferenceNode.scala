package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode

/**
  * A reference to a variable, function, input or imported name; `$`, `$$` and `$$$` too.
  */
case class VariableReferenceNode(variable: NameIdentifier, codeAnnotations: Seq[AnnotationNode] = Seq()) extends AstNode {
  override def children(): Seq[AstNode] = Seq(variable)
}
