/*
 * Header node that keeps name slots in a mutable list, preloaded with four built-in slots.
 */
package org.mule.weave.v1.parser.ast.header

import org.mule.weave.v1.parser.ast.BaseAstNode
import org.mule.weave.v1.parser.ast.variables.NameSlot

import scala.collection.mutable.ListBuffer

case class VariableTable() extends BaseAstNode with Product {
  val variables = new ListBuffer[NameSlot]()
  variables.append(NameSlot.$, NameSlot.$$, NameSlot.$now, NameSlot.$random)

  /**
   * The product view follows the list, so arity starts at four and element 0 is NameSlot.$.
   */
  override def productElement(n: Int): Any = variables(n)

  override def productArity: Int = variables.size
}
