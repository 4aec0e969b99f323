/*
 * Represents annotation uses as nodes, a name with an optional list of named arguments, and looks
 * up argument values by name. argString narrows arg to string-literal values; its one-argument
 * form returns a function to reuse across annotations.
 */
package org.mule.weave.v2.parser.ast.annotation

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * `@Name` or `@Name(arg = value, …)`.
  */
case class AnnotationNode(name: NameIdentifier, args: Option[AnnotationArgumentsNode] = None) extends AstNode {
  override def children(): Seq[AstNode] = name +: args.toSeq
}

case class AnnotationArgumentsNode(args: Seq[AnnotationArgumentNode]) extends AstNode {
  override def children(): Seq[AstNode] = args
}

case class AnnotationArgumentNode(name: NameIdentifier, value: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(name, value)
}

object AnnotationNodeHelper {

  /**
   * None without an argument list or a matching name; with duplicate names, the first in the list
   * wins.
   */
  def arg(name: String, annotation: AnnotationNode): Option[AstNode] = {
    annotation.args.flatMap(_.args.find(_.name.name == name)).map(_.value)
  }

  /**
    * The value of the argument `name` when it is a string literal.
    */
  def argString(name: String, annotation: AnnotationNode): Option[String] = {
    arg(name, annotation).collect { case s: StringNode => s.value }
  }

  def argString(name: String): AnnotationNode => Option[String] = annotation => argString(name, annotation)
}
