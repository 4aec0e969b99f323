/*
 * Hooks a Maven dependency annotation into parsing. When the annotation has a string artifactId
 * argument, it asks the callback whether to fetch it and, if so, hands the id to a dependency
 * manager. Any resolution error becomes a parse error at the annotated node. The companion builds
 * the processor around a MavenDependencyManager that uses the given executor.
 */
package org.mule.weave.v2.deps

import org.mule.weave.v2.parser.{DefaultMessage, MessageCollector, ParsingPhaseCategory}
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.{AnnotationNode, AnnotationNodeHelper}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.AnnotationProcessor
import org.mule.weave.v2.scope.{AstNavigator, ScopesNavigator}

import java.io.File
import java.util.concurrent.ExecutorService

class MavenDependencyAnnotationProcessor(controller: ArtifactResolutionCallback, dependencyManager: DependencyManager) extends AnnotationProcessor {

  override def run(annotatedNode: AstNode, astNavigator: AstNavigator, scopeNavigator: ScopesNavigator, messageCollector: MessageCollector, annotation: AnnotationNode): Unit = {
    val maybeArtifactId = AnnotationNodeHelper.argString("artifactId")(annotation)
    maybeArtifactId match {
      case Some(artifactId) =>

        if (controller.shouldDownload(artifactId, "maven")) {
          // Errors reported by the manager become parsing-phase errors located at the annotated
          // node; the id argument is ignored.
          dependencyManager.retrieve(artifactId, controller, (id: String, message: String) => {
            messageCollector.error(DefaultMessage(message, ParsingPhaseCategory), annotatedNode.location())
          })
        }
      // An annotation without a string artifactId argument is skipped silently.
      case None =>
    }
  }
}

object MavenDependencyAnnotationProcessor {
  val ANNOTATION_NAME: NameIdentifier = NameIdentifier("dw::deps::Deps::MavenDependency")

  def apply(cacheDirectory: File, controller: ArtifactResolutionCallback, executor: ExecutorService): MavenDependencyAnnotationProcessor = {
    new MavenDependencyAnnotationProcessor(controller, new MavenDependencyManager(cacheDirectory, executor))
  }
}
