package org.mule.weave.v2.parser.ast.patterns

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * `lhs match { case … }`: the first pattern that matches gives the value.
  */
case class PatternMatcherNode(lhs: AstNode, patterns: PatternExpressionsNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(lhs, patterns)
}

case class PatternExpressionsNode(patterns: Seq[PatternExpressionNode]) extends AstNode {
  override def children(): Seq[AstNode] = patterns
}

/**
  * A case: `name` is bound to the matched value inside `onMatch` (`$` when the case names none).
  */
sealed trait PatternExpressionNode extends AstNode {
  def name: NameIdentifier
  def onMatch: AstNode
}

/** `case "a" ->`, `case 1 ->`: equal to the literal. */
case class LiteralPatternNode(pattern: AstNode, name: NameIdentifier, onMatch: AstNode) extends PatternExpressionNode {
  override def children(): Seq[AstNode] = Seq(pattern, name, onMatch)
}

/** `case x if cond ->`: `cond` true with `x` bound. */
case class ExpressionPatternNode(pattern: AstNode, name: NameIdentifier, onMatch: AstNode) extends PatternExpressionNode {
  override def children(): Seq[AstNode] = Seq(name, pattern, onMatch)
}

/** `case is String ->`, `case x is String ->`. */
case class TypePatternNode(pattern: WeaveTypeNode, name: NameIdentifier, onMatch: AstNode) extends PatternExpressionNode {
  override def children(): Seq[AstNode] = Seq(pattern, name, onMatch)
}

/** `case matches /re/ ->`, `case x matches /re/ ->`: `x` is bound to the match groups. */
case class RegexPatternNode(pattern: AstNode, name: NameIdentifier, onMatch: AstNode) extends PatternExpressionNode {
  override def children(): Seq[AstNode] = Seq(pattern, name, onMatch)
}

/** `else ->` and `case x ->`: matches anything. */
case class DefaultPatternNode(onMatch: AstNode, name: NameIdentifier) extends PatternExpressionNode {
  override def children(): Seq[AstNode] = Seq(name, onMatch)
}
