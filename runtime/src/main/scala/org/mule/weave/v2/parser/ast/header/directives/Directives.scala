package org.mule.weave.v2.parser.ast.header.directives

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.functions.FunctionParameters
import org.mule.weave.v2.parser.ast.structure.UriNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * A header directive, with the annotations written before it.
  */
trait DirectiveNode extends AstNode {
  def codeAnnotations: Seq[AnnotationNode]
}

/**
  * `%dw 2.0`
  */
case class VersionDirective(major: String, minor: String, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations
}

/**
  * A mime type (`application/json`) or a data format id (`json`), as written.
  */
case class ContentType(mime: String) extends AstNode {
  override def children(): Seq[AstNode] = Seq()
}

/**
  * A writer or reader option of an output or input directive: `indent = false`.
  */
case class DirectiveOption(name: NameIdentifier, value: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(name, value)
}

case class OutputDirective(mime: ContentType, options: Seq[DirectiveOption] = Seq(), codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ (mime +: options)
}

case class InputDirective(variable: NameIdentifier, mime: ContentType, options: Seq[DirectiveOption] = Seq(), codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(variable, mime) ++ options
}

/**
  * One imported name (`upper` or `upper as up`); `*` imports every name of the module.
  */
case class ImportedElement(elementName: NameIdentifier, alias: Option[NameIdentifier] = None) extends AstNode {
  override def children(): Seq[AstNode] = elementName +: alias.toSeq

  /** The name the script uses. */
  def localName: NameIdentifier = alias.getOrElse(elementName)
}

/**
  * `import a::b` (elements empty, the module referenced by its name or `alias`), `import x, y as z from a::b`
  * or `import * from a::b`.
  */
case class ImportDirective(importedModule: NameIdentifier, alias: Option[NameIdentifier] = None, subElements: Seq[ImportedElement] = Seq(), codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ (importedModule +: alias.toSeq) ++ subElements
}

case class VarDirective(variable: NameIdentifier, value: AstNode, wtype: Option[WeaveTypeNode] = None, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(variable) ++ wtype.toSeq :+ value
}

case class FunctionDirectiveNode(variable: NameIdentifier, literal: FunctionNode, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(variable, literal)
}

case class TypeDirective(variable: NameIdentifier, typeExpression: WeaveTypeNode, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(variable, typeExpression)
}

case class NamespaceDirective(prefix: NameIdentifier, uri: UriNode, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(prefix, uri)
}

/**
  * Declares an annotation and its parameters: `annotation MavenDependency(artifactId: String)`.
  */
case class AnnotationDirectiveNode(nameIdentifier: NameIdentifier, params: FunctionParameters, codeAnnotations: Seq[AnnotationNode] = Seq()) extends DirectiveNode {
  override def children(): Seq[AstNode] = codeAnnotations ++ Seq(nameIdentifier, params)
}
