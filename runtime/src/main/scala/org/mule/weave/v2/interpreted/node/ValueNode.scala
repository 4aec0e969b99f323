package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.Interpreter
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

/**
  * A node of the tree the interpreter runs.
  */
trait ValueNode[T] {
  def execute(implicit ctx: ExecutionContext): Value[T]

  def location: WeaveLocation
}

/**
  * An AST node, run by walking it.
  */
case class AstValueNode(node: AstNode) extends ValueNode[Any] {
  override def execute(implicit ctx: ExecutionContext): Value[Any] = Interpreter.eval(node).asInstanceOf[Value[Any]]

  override def location: WeaveLocation = node.location()
}
