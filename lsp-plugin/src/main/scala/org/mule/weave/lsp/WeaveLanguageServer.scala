package org.mule.weave.lsp

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.indexer.ModuleInformation
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.ProjectKindContext
import org.mule.weave.lsp.project.ProjectKindFactory
import org.mule.weave.lsp.project.Settings
import org.mule.weave.lsp.services.DataWeaveToolingService
import org.mule.weave.lsp.services.WorkspaceServiceContributor
import org.mule.weave.lsp.services.WorkspaceServiceListener
import org.mule.weave.lsp.services.WorkspaceServiceManager
import org.mule.weave.lsp.utils.URLUtils
import org.mule.weave.lsp.vfs.ProjectFileSystemService

import scala.collection.JavaConverters._

/**
  * The language server: each workspace folder becomes a project of the kind its folder shows (else the default
  * kind); open documents are checked as they change.
  */
class WeaveLanguageServer(id: String, workspaceServiceManager: WorkspaceServiceManager, projectKindFactory: ProjectKindFactory,
                          jobManagerService: JobManagerService, protocolClient: DataWeaveProtocolClient, fileScheme: String,
                          supportsCommands: Boolean)
  extends LanguageServer with LanguageClientAware with WorkspaceServiceListener {

  private val artifactIndexCache = new ConcurrentHashMap[String, Array[ModuleInformation]]()

  workspaceServiceManager.addWorkspaceServiceListeners(this)

  override def connect(client: LanguageClient): Unit = {
    workspaceServiceManager.onLanguageClientConnected(client)
    workspaceServiceManager.diagnosticsPublisherService().connect(client)
  }

  // Answered once the projects are created, before the next message is read: `initialized` finds them.
  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = CompletableFuture.completedFuture({
    val folders = Option(params.getWorkspaceFolders).map(_.asScala.map(_.getUri)).filter(_.nonEmpty).getOrElse(Option(params.getRootUri).toSeq)
    folders.foreach(createProject)
    val capabilities = new ServerCapabilities()
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    if (supportsCommands) capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(workspaceServiceManager.commandManagerService().commandIds()))
    val folderChanges = new WorkspaceFoldersOptions()
    folderChanges.setSupported(true)
    folderChanges.setChangeNotifications(java.lang.Boolean.TRUE)
    capabilities.setWorkspace(new WorkspaceServerCapabilities(folderChanges))
    new InitializeResult(capabilities, new ServerInfo(id))
  })

  /** The folder becomes a project of the kind it shows (else the default kind), registered under its URI and initialized. */
  private def createProject(uri: String): ProjectKind = {
    val home = URLUtils.toFile(uri).get.getAbsoluteFile
    val context = ProjectKindContext(new ProjectMetadata(home, new Settings()), workspaceServiceManager.clientLoggerFactory(), protocolClient,
      jobManagerService, workspaceServiceManager.workspaceEditService(), artifactIndexCache)
    val kind = projectKindFactory.createKind(context).getOrElse(projectKindFactory.createDefaultProjectKind(context))
    workspaceServiceManager.onProjectKindCreated(URLUtils.toLSPUrl(home), kind, new WorkspaceServiceContributor {})
    kind.initialize()
    kind
  }

  override def initialized(params: InitializedParams): Unit = {
    IDEExecutors.defaultExecutor().execute(() => workspaceServiceManager.projectKinds().foreach(start))
  }

  private def start(kind: ProjectKind): Unit = {
    try kind.initialized() catch {
      case e: Exception => workspaceServiceManager.clientLoggerFactory().createLogger(classOf[WeaveLanguageServer]).logError(s"Unable to start $kind", e)
    }
  }

  /** Added folders become projects as those of `initialize` do, and start; removed folders' projects stop and are dropped. */
  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = {
    params.getEvent.getRemoved.asScala.foreach(folder => workspaceServiceManager.onProjectKindRemoved(URLUtils.normalize(folder.getUri)).foreach(_.shutdown()))
    params.getEvent.getAdded.asScala.map(folder => createProject(folder.getUri)).foreach(kind => IDEExecutors.defaultExecutor().execute(() => start(kind)))
  }

  override def shutdown(): CompletableFuture[AnyRef] = CompletableFuture.supplyAsync(() => {
    workspaceServiceManager.projectKinds().foreach(_.shutdown())
    null
  })

  override def exit(): Unit = {}

  override def getTextDocumentService: TextDocumentService = textDocumentService

  override def getWorkspaceService: WorkspaceService = workspaceServiceManager.workspaceService()

  private def documentOf[T](uri: String)(action: (ProjectFileSystemService, DataWeaveToolingService, String) => T): Unit = {
    val normalized = URLUtils.normalize(uri)
    // Only documents of the server's file scheme (`file` by default) are the projects' files.
    workspaceServiceManager.projectKind(normalized).filter(_ => uri.startsWith(fileScheme + ":")).foreach(kind => {
      action(kind.toolingService(classOf[ProjectFileSystemService]), kind.toolingService(classOf[DataWeaveToolingService]), normalized)
    })
  }

  private val textDocumentService = new TextDocumentService {
    override def didOpen(params: DidOpenTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, tooling, uri) => {
      fs.open(uri, params.getTextDocument.getText)
      tooling.validateAndPublish(params.getTextDocument.getUri)
    })

    override def didChange(params: DidChangeTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, _, uri) => {
      params.getContentChanges.asScala.lastOption.foreach(change => fs.change(uri, change.getText))
    })

    override def didClose(params: DidCloseTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, _, uri) => fs.close(uri))

    override def didSave(params: DidSaveTextDocumentParams): Unit = {}
  }
}
