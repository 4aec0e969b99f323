package org.mule.weave.v2.utils

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * Prints the structure of a tree: each node's kind, then its fields and children, one node a line.
  *
  * @param indent    indents each child under its parent
  * @param locations prints where each node starts and ends
  * @param names     prints the names (NameIdentifier)
  * @param literals  prints the other values the nodes hold (strings, numbers, flags)
  */
class AstEmitter(indent: Boolean, locations: Boolean, names: Boolean, literals: Boolean) {

  def print(node: AstNode): String = {
    val builder = new StringBuilder
    emit(node, 0, builder)
    builder.toString()
  }

  private def emit(node: AstNode, depth: Int, builder: StringBuilder): Unit = {
    if (indent) builder.append("  " * depth)
    builder.append(node.productPrefix)
    node match {
      case n: NameIdentifier => if (names) builder.append(" ").append(n.toString)
      case _ => if (literals) node.productIterator.flatMap(values).foreach(v => builder.append(" ").append(v))
    }
    if (locations) builder.append(" ").append(node.location().toString)
    builder.append("\n")
    node.productIterator.flatMap(nodes).foreach(emit(_, depth + 1, builder))
  }

  private def nodes(field: Any): Seq[AstNode] = field match {
    case n: AstNode => Seq(n)
    case s: Iterable[_] => s.toSeq.flatMap(nodes)
    case o: Option[_] => o.toSeq.flatMap(nodes)
    case _ => Seq()
  }

  private def values(field: Any): Seq[String] = field match {
    case _: AstNode => Seq()
    case s: Iterable[_] => s.toSeq.flatMap(values)
    case o: Option[_] => o.toSeq.flatMap(values)
    case p: Product if p.productArity > 0 => p.productIterator.toSeq.flatMap(values)
    case v => Seq(String.valueOf(v))
  }
}
