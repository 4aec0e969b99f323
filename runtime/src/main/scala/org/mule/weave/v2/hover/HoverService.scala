package org.mule.weave.v2.hover

import org.mule.weave.v2.editor.WeaveDocumentToolingService
import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.ast.functions.FunctionParameter
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.scope.Reference
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.SimpleType
import org.mule.weave.v2.ts.WeaveType

/**
  * What the editor shows for the expression at a place: its type, and the doc comment of what it names.
  */
case class HoverMessage(resultType: WeaveType, documentation: Option[String])

/**
  * Tells the type of the expression at a character offset of a document, from the type graph of the type-check
  * phase, and, where it names a function, variable or type (or declares one), the doc comment of its declaration.
  */
class HoverService(parsingContext: ParsingContext) {

  def hover(resource: WeaveResource, offset: Int): Option[HoverMessage] = {
    val text = resource.content()
    if (offset < 0 || offset > text.length || WeaveDocumentToolingService.inComment(text, offset)) {
      None
    } else {
      val result = new DocumentParser().runAllPhases(resource, parsingContext)
      if (!result.hasResult()) {
        None
      } else {
        val checked = result.getResult()
        val scope = checked.scope
        scope.astNavigator.nodeAt(offset).flatMap(node => {
          // A name stands for the reference it is written in, or for what it declares.
          val target = node match {
            case name: NameIdentifier => scope.astNavigator.parentOf(name).getOrElse(name)
            case other => other
          }
          val reference = (node, target) match {
            case (name: NameIdentifier, _: VarDirective | _: FunctionDirectiveNode | _: TypeDirective | _: NamespaceDirective | _: FunctionParameter) => Some(Reference(name))
            case _ => scope.resolveReference(target)
          }
          val wtype = checked.typeGraph.findNode(target).flatMap(_.resultType)
            .orElse(reference.flatMap(scope.declarationOf).flatMap(checked.typeGraph.declarationType))
          val documentation = reference.flatMap(WeaveDocumentToolingService.documentation(_, scope, text, parsingContext))
          if (wtype.isEmpty && documentation.isEmpty) None else Some(HoverMessage(wtype.getOrElse(SimpleType.ANY), documentation))
        })
      }
    }
  }
}
