package org.mule.weave.v2.api.tooling.internal

import org.mule.weave.v2.api.tooling.ast.DWAstNode
import org.mule.weave.v2.api.tooling.ts.DWType
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.LiteralValueAstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.scope.AstNavigator

/**
  * A node of the language's AST, with the navigator of its tree, its parent and its type when known.
  */
class DefaultDWAstNode(node: AstNode, navigator: AstNavigator, parent: Option[DWAstNode], dwType: Option[DWType]) extends DWAstNode {

  override def getKind: String = node.getClass.getSimpleName

  override def getChildren: Array[DWAstNode] = node.children().map(child => new DefaultDWAstNode(child, navigator, Some(this), None): DWAstNode).toArray

  override def getLiteralValue: String = node match {
    case name: NameIdentifier => name.name
    case literal: LiteralValueAstNode => literal.literalValue
    case _ => null
  }
}
