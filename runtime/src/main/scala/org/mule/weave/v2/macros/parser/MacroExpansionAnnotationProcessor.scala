/*
 * Runs during the scope phase for each annotation it is registered for. When the annotated node is
 * a function directive, it builds a macro expansion definition and adds it to the collector that
 * was passed in, which the caller later turns into a registry.
 */
package org.mule.weave.v2.macros.parser

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.phase.{AbstractScopeAnnotationProcessor, ScopePhaseAnnotationContext}

class MacroExpansionAnnotationProcessor(collector: MacroAnnotationExpansionDefinitionCollector) extends AbstractScopeAnnotationProcessor {

  override def run(annotatedNode: AstNode, annotation: AnnotationNode, context: ScopePhaseAnnotationContext): Unit = {
    annotatedNode match {
      case functionDirectiveNode: FunctionDirectiveNode =>
        val definition = MacroAnnotationExpansionDefinitionConverter.fromAnnotation(functionDirectiveNode, annotation)
        // The collector returned for chaining is discarded; the definition lives only in the
        // collector's shared state.
        collector.collect(definition)
      // Annotations on any node other than a function directive are skipped without error.
      case _ =>
    }
  }

}
