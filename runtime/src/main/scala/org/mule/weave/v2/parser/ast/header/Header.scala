/*
 * Holds header directives, such as a do block's, in order; they are its only children.
 */
package org.mule.weave.v2.parser.ast.header

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveNode

case class HeaderNode(directives: Seq[DirectiveNode]) extends AstNode {
  override def children(): Seq[AstNode] = directives
}
