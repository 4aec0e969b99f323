/*
 * Implements the LSP workspace service for every project in the workspace. onProjectKindCreated
 * and onProjectKindRemoved maintain the list of live project kinds. The notifications fan out over
 * that list: configuration changes update each project's settings and fire SettingsChangedEvent
 * where something changed, and watched-file changes become FileChangedEvent on each project that
 * owns the file. The workspace service manager also gets configuration and folder changes, but
 * only if it implements WorkspaceServiceListener. Commands run asynchronously on the default IDE
 * executor.
 */
package org.mule.weave.lsp.services

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.WorkspaceService
import org.mule.weave.lsp.commands.CommandManagerService
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.events.SettingsChangedEvent
import org.mule.weave.lsp.services.events.FileChangedEvent
import org.mule.weave.lsp.utils.URLUtils

import scala.collection.JavaConverters._

/**
  * The workspace side of the protocol: watched files become file events of the projects they belong to, settings
  * go to every project, commands to the command manager.
  */
class DataWeaveWorkspaceService(client: DataWeaveProtocolClient, jobManagerService: JobManagerService, commandManagerService: CommandManagerService,
                                workspaceServiceManager: WorkspaceServiceManager) extends WorkspaceService {

  /**
   * A copy-on-write list lets the notification methods iterate while projects are added or removed
   * on other threads, without locking.
   */
  private val projectKinds = new CopyOnWriteArrayList[ProjectKind]()

  def onProjectKindCreated(projectKind: ProjectKind, contributor: WorkspaceServiceContributor): Unit = projectKinds.add(projectKind)

  def onProjectKindRemoved(projectKind: ProjectKind): Unit = projectKinds.remove(projectKind)

  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {
    val values = params.getSettings match {
      case json: JsonObject =>
        // If the settings hold a "data-weave" object, only that section is read; otherwise the
        // top-level object is used. For example, {"data-weave": {"previewTimeout": 5000}} gives
        // Map("previewTimeout" -> "5000").
        val section = Option(json.get("data-weave")).collect { case o: JsonObject => o }.getOrElse(json)
        // Only primitive values are kept, each turned into its string form; nested objects, arrays
        // and nulls are dropped.
        section.entrySet().asScala.collect { case e if e.getValue.isJsonPrimitive => e.getKey -> e.getValue.getAsString }.toMap
      // Settings that are not a JSON object yield an empty map, which still passes through every
      // project's update.
      case _ => Map[String, String]()
    }
    projectKinds.asScala.foreach(kind => {
      val changed = kind.projectMetadata().settings().update(values)
      // The event is fired only for projects whose settings actually changed, so resending the
      // same values fires nothing.
      if (changed.nonEmpty) kind.eventBus().fire(new SettingsChangedEvent(changed))
    })
    workspaceServiceManager match {
      case listener: WorkspaceServiceListener => listener.didChangeConfiguration(params)
      case _ =>
    }
  }

  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = {
    params.getChanges.asScala.foreach(change => {
      val uri = URLUtils.normalize(change.getUri)
      // A uri that belongs to several projects reaches each of their buses; a uri that belongs to
      // none is dropped.
      projectKinds.asScala.filter(_.isProjectFile(uri)).foreach(_.eventBus().fire(new FileChangedEvent(uri, change.getType)))
    })
  }

  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = workspaceServiceManager match {
    case listener: WorkspaceServiceListener => listener.didChangeWorkspaceFolders(params)
    case _ =>
  }

  override def executeCommand(params: ExecuteCommandParams): CompletableFuture[AnyRef] = {
    // The command runs on the shared default executor rather than the protocol thread. An
    // exception in execute completes the future exceptionally.
    CompletableFuture.supplyAsync(() => commandManagerService.execute(params), org.mule.weave.lsp.IDEExecutors.defaultExecutor())
  }
}
