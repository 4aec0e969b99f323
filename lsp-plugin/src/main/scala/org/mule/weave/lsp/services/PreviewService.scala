/*
 * Runs a script preview through the agent. Once initialize has stored the project kind, runPreview
 * looks up the script's active scenario through that kind's WeaveScenarioManagerService. It then
 * reads the preview timeout from the project settings, packs the inputs, content, classpath and
 * script name into a RunPreviewBody, and converts the agent's success or failure into a
 * PreviewResult.
 */
package org.mule.weave.lsp.services

import java.nio.charset.Charset

import org.mule.weave.lsp.agent.WeaveAgentService
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.extension.protocol.PreviewResult
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.utils.VFUtils
import org.mule.weave.v2.agent.commons.dto.FailedPreviewResult
import org.mule.weave.v2.agent.commons.dto.RunPreviewBody
import org.mule.weave.v2.agent.commons.dto.SuccessPreviewResult
import org.mule.weave.v2.editor.VirtualFile
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * Runs a script in the agent on the inputs of its active scenario, with the project's source folders and
  * dependencies on the class path.
  */
class PreviewService(agent: WeaveAgentService, client: DataWeaveProtocolClient, toolingService: DataWeaveToolingService,
                     jobManagerService: JobManagerService) extends ToolingService {

  @volatile private var kind: ProjectKind = _

  /**
   * kind is null until this runs, and runPreview reads it on every call.
   */
  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = this.kind = projectKind

  /**
   * The decision rests on the url's extension alone; content and location are not checked.
   */
  def canRunPreview(file: VirtualFile): Boolean = VFUtils.isDWFile(file.url())

  def runPreview(url: String, nameIdentifier: NameIdentifier, content: String, unsecure: Boolean): PreviewResult = {
    // If the script has no scenario, it is previewed with no inputs.
    val scenario = kind.toolingService(classOf[WeaveScenarioManagerService]).activeScenario(nameIdentifier)
    val timeout = kind.projectMetadata().settings().previewTimeout.value().toLong
    val body = RunPreviewBody(scenario.map(_.inputElements()).getOrElse(Array()), content, nameIdentifier.name, timeout, agent.classpath(), Map(), None, unsecure)
    agent.runPreview(body) match {
      // The agent returns raw bytes plus the name of their encoding, so the text is decoded with
      // that charset; a PreviewResult carries either the text or the error message, and null in
      // the other slot.
      case success: SuccessPreviewResult => PreviewResult(success = true, new String(success.result, Charset.forName(success.encoding)), null)
      case failed: FailedPreviewResult => PreviewResult(success = false, null, failed.message)
    }
  }
}
