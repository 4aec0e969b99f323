/*
 * Value node for a range whose bounds are both value nodes, exposed as a Product2 pair with _1 as
 * the start and _2 as the end.
 */
package org.mule.weave.v1.parser.ast.dynamic

import org.mule.weave.v1.parser.ast.{BaseAstNode, ValueNode}

case class DynamicRangeNode(rangeStart: ValueNode, rangeEnd: ValueNode) extends BaseAstNode with ValueNode with Product2[ValueNode,ValueNode] {

  override def _1: ValueNode = rangeStart

  override def _2: ValueNode = rangeEnd

}
