/*
 * Pairs a function directive with the type expression string taken from its annotation's
 * typeExpression argument, which is the key later lookups use.
 */
package org.mule.weave.v2.macros.parser

import org.mule.weave.v2.parser.ast.annotation.{AnnotationNode, AnnotationNodeHelper}
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode

case class MacroAnnotationExpansionDefinition(functionDirectiveNode: FunctionDirectiveNode, typeExpression: String)

object MacroAnnotationExpansionDefinitionConverter {

  private val TYPE_EXPRESSION_ARG = "typeExpression"

  def fromAnnotation(functionDirectiveNode: FunctionDirectiveNode, annotation: AnnotationNode): MacroAnnotationExpansionDefinition = {
    // A missing typeExpression argument makes get throw here, so no definition is built.
    val typeExpression = AnnotationNodeHelper.argString(TYPE_EXPRESSION_ARG, annotation).get
    MacroAnnotationExpansionDefinition(functionDirectiveNode, typeExpression)
  }
}
