package org.mule.weave.v2.parser.ast.module

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * A module: only directives (functions, variables, types, namespaces, imports), no body.
  */
case class ModuleNode(name: NameIdentifier, elements: Seq[DirectiveNode]) extends AstNode {
  override def children(): Seq[AstNode] = elements
}
