/*
 * Marker traits that layer value nodes, then literal value nodes, over AstNode.
 */
package org.mule.weave.v1.parser.ast

trait ValueNode extends AstNode

trait LiteralValueNode extends ValueNode
