/*
 * Holds the shared service types. ToolingService gives project services a lifecycle with no-op
 * defaults: initialize receives the project kind and bus, then initialized, then stop.
 * ClientLogger and ClientLoggerFactory prefix and route log lines, and UIService and
 * DiagnosticsPublisherService drop what they send until connect supplies a client.
 * WorkspaceServiceManager is the contract for looking up projects and the workspace-wide services.
 */
package org.mule.weave.lsp.services

import java.io.PrintWriter
import java.io.StringWriter

import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.WorkspaceService
import org.mule.dx.platform.api.project.Project
import org.mule.weave.lsp.commands.CommandManagerService
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.utils.ProjectNames
import org.mule.weave.v2.completion.DataFormatDescriptor
import org.mule.weave.v2.completion.DataFormatDescriptorProvider
import org.slf4j.LoggerFactory

/**
  * A project's service, driven by its project kind.
  */
trait ToolingService {

  /**
   * Services register their bus handlers here; the shown implementations also keep the project
   * kind for later calls.
   */
  def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {}

  def initialized(): Unit = {}

  def stop(): Unit = {}
}

/**
  * Writes to the client's log (`window/logMessage`), and to the host's log when no client is connected.
  */
class ClientLogger(client: LanguageClient, prefix: String, source: Class[_]) {

  private val logger = LoggerFactory.getLogger(source)

  private def log(kind: MessageType, message: String): Unit = {
    // The prefix is added on both paths. With no client, every message goes to the host log at
    // info level, whatever its kind.
    if (client != null) client.logMessage(new MessageParams(kind, prefix + message)) else logger.info(prefix + message)
  }

  def logInfo(message: String): Unit = log(MessageType.Info, message)

  /**
   * Debug messages travel as MessageType.Log, the lowest LSP level.
   */
  def logDebug(message: String): Unit = log(MessageType.Log, message)

  def logWarning(message: String): Unit = log(MessageType.Warning, message)

  def logError(message: String): Unit = log(MessageType.Error, message)

  def logError(message: String, error: Throwable): Unit = {
    val trace = new StringWriter()
    // The full stack trace follows the message on a new line, inside a single log entry.
    error.printStackTrace(new PrintWriter(trace))
    log(MessageType.Error, message + "\n" + trace)
  }
}

class ClientLoggerFactory(client: LanguageClient, prefix: String) {

  def this(client: LanguageClient) = this(client, "")

  /**
   * forProject replaces any existing prefix instead of adding to it, so the result is "[name] "
   * built from ProjectNames.displayName.
   */
  def forProject(project: Project): ClientLoggerFactory = new ClientLoggerFactory(client, s"[${ProjectNames.displayName(project)}] ")

  def createLogger(source: Class[_]): ClientLogger = new ClientLogger(client, prefix, source)
}

/**
  * Shows messages to the user.
  */
class UIService(protocolClient: DataWeaveProtocolClient) {

  /**
   * This stays null until connect, and messages sent before then are dropped without error.
   */
  @volatile private var client: LanguageClient = _

  def connect(client: LanguageClient): Unit = this.client = client

  def showMessage(message: MessageParams): Unit = Option(client).foreach(_.showMessage(message))
}

/**
  * The client's settings (they arrive through `didChangeConfiguration`).
  */
class ConfigurationService(protocolClient: DataWeaveProtocolClient) {

  def connect(client: LanguageClient): Unit = {}
}

/**
  * Sends diagnostics to the client.
  */
class DiagnosticsPublisherService {

  /**
   * Until connect supplies a client, publishDiagnostics does nothing, so validations that run
   * before connection are not sent.
   */
  @volatile private var client: LanguageClient = _

  def connect(client: LanguageClient): Unit = this.client = client

  def publishDiagnostics(params: PublishDiagnosticsParams): Unit = Option(client).foreach(_.publishDiagnostics(params))
}

/**
  * Applies edits in the client's workspace.
  */
class WorkspaceEditService

/**
  * Turns the uris of embedded documents into the uris of their files; other uris stay as they are.
  */
class TextDocumentTranslatorService extends ToolingService {
  /**
   * Every uri currently comes back unchanged.
   */
  def translate(uri: String): String = uri
}

/**
  * Counts what the user does (nothing is sent).
  */
class MetricsService(client: DataWeaveProtocolClient) extends ToolingService {

  private val logger = LoggerFactory.getLogger(classOf[MetricsService])

  def trackDataWeaveProjectOpened(startTimeMs: Long, weaveVersion: String, kind: String): Unit = {
    // This writes only at debug level to the local logger; nothing goes to the client.
    logger.debug(s"Project of kind $kind opened in $startTimeMs ms (language $weaveVersion)")
  }
}

class DataWeaveDependencyManagerService(client: DataWeaveProtocolClient) extends ToolingService

/**
  * The data formats the project can use: those its agent defines.
  */
class AgentBasedDataFormatDescriptorProviderService(agent: org.mule.weave.lsp.agent.WeaveAgentService) extends ToolingService with DataFormatDescriptorProvider {
  /**
   * This calls get on what the agent returns every time, with nothing cached.
   */
  override def dataFormats(): Array[DataFormatDescriptor] = agent.definedDataFormats().get()
}

class DataWeaveTestService(client: DataWeaveProtocolClient, projectFileSystem: org.mule.weave.lsp.vfs.ProjectFileSystemService, loggerFactory: ClientLoggerFactory,
                           jobManagerService: org.mule.weave.lsp.jobs.JobManagerService, agent: org.mule.weave.lsp.agent.WeaveAgentService,
                           projectMetadata: org.mule.weave.extension.api.project.ProjectMetadata, eventBus: InternalEventBus) extends ToolingService

/**
  * Hears about the workspace's settings and folders.
  */
trait WorkspaceServiceListener {

  /**
   * Both callbacks do nothing by default, so a listener overrides only what it needs.
   */
  def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {}

  def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = {}
}

/**
  * What a project adds to the workspace's handling (for now, nothing beyond the events of its kind).
  */
trait WorkspaceServiceContributor

/**
  * The projects of the workspace and the workspace-wide services.
  */
trait WorkspaceServiceManager {

  def standaloneContribution(workspaceFolderUri: String, projectKind: ProjectKind, workspaceServiceContributor: WorkspaceServiceContributor): Unit

  def getStandaloneProjectKind: Option[ProjectKind]

  /**
   * Projects are recorded by the uri of their workspace folder.
   */
  def onProjectKindCreated(workspaceFolderUri: String, projectKind: ProjectKind, workspaceServiceContributor: WorkspaceServiceContributor): Unit

  /**
   * Returns the kind that was removed, or None if nothing was recorded for that folder.
   */
  def onProjectKindRemoved(workspaceFolderUri: String): Option[ProjectKind]

  def projectKinds(): Array[ProjectKind]

  def projectKind(uri: String): Option[ProjectKind]

  def workspaceService(): WorkspaceService

  def uIService(): UIService

  def diagnosticsPublisherService(): DiagnosticsPublisherService

  def workspaceEditService(): WorkspaceEditService

  def textDocumentTranslatorService(): TextDocumentTranslatorService

  def configurationService(): ConfigurationService

  def commandManagerService(): CommandManagerService

  def onLanguageClientConnected(languageClient: LanguageClient): Unit

  def clientLoggerFactory(): ClientLoggerFactory

  def addWorkspaceServiceListeners(listener: WorkspaceServiceListener): Unit

  def removeWorkspaceServiceListeners(listener: WorkspaceServiceListener): Unit
}
