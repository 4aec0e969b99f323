/*
 * Dispatches workspace commands by id. Each of the three built-in ids runs its build or dependency
 * reload on every selected project and returns null. Any other id goes to the first contributed
 * `WeaveCommand` whose id matches, and its result is returned as is. `commandIds` lists the
 * built-in ids before the contributed ones.
 */
package org.mule.weave.lsp.commands

import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.LanguageClient
import org.mule.dx.platform.api.JDKManager
import org.mule.weave.extension.api.extension.command.WeaveCommand
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.services.WorkspaceServiceManager

import scala.collection.JavaConverters._

/**
  * The workspace commands: build, build with tests and update the dependencies of the project the first argument
  * (a file or folder uri) belongs to, else of every project; and the commands the extensions contribute.
  */
class CommandManagerService(jobManagerService: JobManagerService, workspaceServiceManager: WorkspaceServiceManager, commands: Array[WeaveCommand],
                            jdkManager: JDKManager) {

  def connect(client: LanguageClient): Unit = {}

  def commandIds(): java.util.List[String] = (CommandManagerService.BUILT_IN ++ commands.map(_.commandId())).toList.asJava

  def execute(params: ExecuteCommandParams): AnyRef = {
    params.getCommand match {
      case CommandManagerService.BUILD => projectsOf(params).foreach(_.buildManager().build()); null
      case CommandManagerService.BUILD_WITH_TESTS => projectsOf(params).foreach(_.buildManager().buildWithTests()); null
      case CommandManagerService.UPDATE_DEPENDENCIES => projectsOf(params).foreach(_.dependencyManager().reload(true)); null
      // An id that is neither built in nor contributed throws `IllegalArgumentException`.
      case other => commands.find(_.commandId() == other).map(_.execute(params))
        .getOrElse(throw new IllegalArgumentException(s"Unknown command `$other`."))
    }
  }

  private def projectsOf(params: ExecuteCommandParams): Seq[ProjectKind] = {
    // The first argument is turned into a string and one surrounding pair of quotes is stripped,
    // so `"file:/p/a.dwl"` with its quotes becomes `file:/p/a.dwl`.
    val uri = Option(params.getArguments).flatMap(_.asScala.headOption).map(a => String.valueOf(a).stripPrefix("\"").stripSuffix("\""))
    // With no argument, or with a uri that no project owns, the command applies to every project.
    uri.flatMap(workspaceServiceManager.projectKind).map(Seq(_)).getOrElse(workspaceServiceManager.projectKinds().toSeq)
  }
}

object CommandManagerService {
  val BUILD = "dw.build"
  val BUILD_WITH_TESTS = "dw.buildWithTests"
  val UPDATE_DEPENDENCIES = "dw.updateDependencies"
  val BUILT_IN: Seq[String] = Seq(BUILD, BUILD_WITH_TESTS, UPDATE_DEPENDENCIES)
}
