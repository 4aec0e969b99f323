/*
 * Defines the parser's null literal as an AST node with no fields.
 */
package org.mule.weave.v1.parser.ast.structure

import org.mule.weave.v1.parser.ast.{BaseAstNode, LiteralValueNode}

/**
 * The empty parameter list makes all instances equal.
 */
case class NullNode() extends BaseAstNode with LiteralValueNode
