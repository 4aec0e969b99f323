package org.mule.weave.v2.parser.ast.functions

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.header.HeaderNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

case class FunctionParameter(variable: NameIdentifier, defaultValue: Option[AstNode] = None, wtype: Option[WeaveTypeNode] = None, codeAnnotations: Seq[AnnotationNode] = Seq()) extends AstNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ (variable +: wtype.toSeq) ++ defaultValue.toSeq
}

case class FunctionParameters(paramList: Seq[FunctionParameter]) extends AstNode {
  override def children(): Seq[AstNode] = paramList
}

/**
  * A function literal: `(a, b = 1) -> body`, the body of a `fun` directive, or the lambda the parser makes of
  * the second argument of an infix call or of a filter selector's condition that uses `$`, `$$` or `$$$` (its
  * parameters are then those names, up to the last one used).
  */
case class FunctionNode(params: FunctionParameters, body: AstNode, returnType: Option[WeaveTypeNode] = None) extends AstNode {
  override def children(): Seq[AstNode] = (params +: returnType.toSeq) :+ body
}

case class FunctionCallParametersNode(args: Seq[AstNode]) extends AstNode {
  override def children(): Seq[AstNode] = args
}

/**
  * `f(a, b)`, and the infix form `a f b`, which is FunctionCallNode(f, (a, b)).
  */
case class FunctionCallNode(function: AstNode, args: FunctionCallParametersNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(function, args)
}

/**
  * `do { header --- body }`: the directives are local to the body.
  */
case class DoBlockNode(header: HeaderNode, body: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(header, body)
}
