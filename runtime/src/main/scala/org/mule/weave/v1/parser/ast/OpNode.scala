/*
 * Operator value node that holds operand nodes and an operator identifier, whose name is also its
 * string form.
 */
package org.mule.weave.v1.parser.ast

import org.mule.weave.v1.grammar.OpIdentifier

trait OpNode extends ValueNode {

  val nodes: Seq[ValueNode]
  val opId: OpIdentifier

  val name = opId.name

  override def toString(): String = name
}
