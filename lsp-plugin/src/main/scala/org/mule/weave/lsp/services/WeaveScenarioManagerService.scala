package org.mule.weave.lsp.services

import java.io.File

import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.components.Scenario
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.v2.editor.VirtualFileSystem
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * The sample data of the project's scripts: one folder per script, one folder per scenario in it.
  */
class WeaveScenarioManagerService(toolingService: DataWeaveToolingService, workspaceEditService: WorkspaceEditService, client: DataWeaveProtocolClient,
                                  vfs: VirtualFileSystem) extends ToolingService {

  @volatile private var kind: ProjectKind = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = this.kind = projectKind

  /**
    * The folder of the script's scenarios, under `base` when given, else where the project keeps them.
    */
  def sampleDataFolder(nameIdentifier: NameIdentifier, base: Option[File]): File = {
    val scriptFolder = nameIdentifier.name.replace(NameIdentifier.SEPARATOR, "-")
    base.map(new File(_, scriptFolder)).getOrElse(kind.sampleDataManager().sampleDataFolder(scriptFolder))
  }

  def scenarioOf(sampleDataFolder: File, scenarioName: String): File = new File(sampleDataFolder, scenarioName)

  /**
    * The scenario the script runs with: `playground` when it has one, else the first by name.
    */
  def activeScenario(nameIdentifier: NameIdentifier): Option[Scenario] = {
    val scenarios = Option(sampleDataFolder(nameIdentifier, None).listFiles()).getOrElse(Array[File]()).filter(_.isDirectory).sortBy(_.getName)
    scenarios.find(_.getName == "playground").orElse(scenarios.headOption).map(Scenario)
  }
}
