/*
 * Implements the language server protocol for the language. initialize turns each workspace
 * folder, or the root URI when no folders are given, into a project kind registered with the
 * workspace service manager, and initialized then starts every kind off the request thread.
 * Document notifications go to the owning project's virtual file system and tooling, while feature
 * requests go to a per-document DWTextDocumentService created when a project file is opened.
 * Folder changes add or remove projects, and shutdown stops every kind.
 */
package org.mule.weave.lsp

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages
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
import org.mule.weave.lsp.services.AgentBasedDataFormatDescriptorProviderService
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

  /**
   * Handed to every project's context, so all projects this server creates share the same map.
   */
  private val artifactIndexCache = new ConcurrentHashMap[String, Array[ModuleInformation]]()

  // Registered at construction, before any client message arrives.
  workspaceServiceManager.addWorkspaceServiceListeners(this)

  override def connect(client: LanguageClient): Unit = {
    workspaceServiceManager.onLanguageClientConnected(client)
    workspaceServiceManager.diagnosticsPublisherService().connect(client)
  }

  // Answered once the projects are created, before the next message is read: `initialized` finds them.
  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = CompletableFuture.completedFuture({
    // Folders win when present and non-empty; otherwise the single root URI is used, and there are
    // no projects when both are null. For example, folders [a, b] give two projects, while an
    // empty list with root r gives one.
    val folders = Option(params.getWorkspaceFolders).map(_.asScala.map(_.getUri)).filter(_.nonEmpty).getOrElse(Option(params.getRootUri).toSeq)
    folders.foreach(createProject)
    val capabilities = new ServerCapabilities()
    // Full sync means every change carries the whole text, which is why didChange keeps only the
    // last change.
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    // Completion is also triggered by '.', and items aren't resolved separately.
    capabilities.setCompletionProvider(new CompletionOptions(false, java.util.Collections.singletonList(".")))
    capabilities.setHoverProvider(true)
    capabilities.setDefinitionProvider(true)
    capabilities.setReferencesProvider(true)
    capabilities.setRenameProvider(true)
    capabilities.setDocumentSymbolProvider(true)
    capabilities.setDocumentFormattingProvider(true)
    // Commands are advertised only when the client supports them, using the ids the command
    // manager holds.
    if (supportsCommands) capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(workspaceServiceManager.commandManagerService().commandIds()))
    val folderChanges = new WorkspaceFoldersOptions()
    folderChanges.setSupported(true)
    folderChanges.setChangeNotifications(java.lang.Boolean.TRUE)
    capabilities.setWorkspace(new WorkspaceServerCapabilities(folderChanges))
    new InitializeResult(capabilities, new ServerInfo(id))
  })

  /** The folder becomes a project of the kind it shows (else the default kind), registered under its URI and initialized. */
  private def createProject(uri: String): ProjectKind = {
    // Only URIs that map to a local file can become projects; get throws for any other URI.
    val home = URLUtils.toFile(uri).get.getAbsoluteFile
    val context = ProjectKindContext(new ProjectMetadata(home, new Settings()), workspaceServiceManager.clientLoggerFactory(), protocolClient,
      jobManagerService, workspaceServiceManager.workspaceEditService(), artifactIndexCache)
    // When the factory recognizes no kind for the folder, the default kind is used.
    val kind = projectKindFactory.createKind(context).getOrElse(projectKindFactory.createDefaultProjectKind(context))
    workspaceServiceManager.onProjectKindCreated(URLUtils.toLSPUrl(home), kind, new WorkspaceServiceContributor {})
    // The kind is registered and initialized here synchronously; starting it happens later through
    // initialized or the folder-change handler.
    kind.initialize()
    kind
  }

  override def initialized(params: InitializedParams): Unit = {
    // Runs on the default executor so this notification returns at once; kinds start one after
    // another, in the order projectKinds gives.
    IDEExecutors.defaultExecutor().execute(() => workspaceServiceManager.projectKinds().foreach(start))
  }

  private def start(kind: ProjectKind): Unit = {
    // A kind that fails to start is logged to the client and doesn't stop the kinds after it.
    try kind.initialized() catch {
      case e: Exception => workspaceServiceManager.clientLoggerFactory().createLogger(classOf[WeaveLanguageServer]).logError(s"Unable to start $kind", e)
    }
  }

  /** Added folders become projects as those of `initialize` do, and start; removed folders' projects stop and are dropped. */
  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = {
    // Removals come first, and only a kind that was registered under the folder's normalized URI
    // is shut down.
    params.getEvent.getRemoved.asScala.foreach(folder => workspaceServiceManager.onProjectKindRemoved(URLUtils.normalize(folder.getUri)).foreach(_.shutdown()))
    // Each added kind is created and initialized on this thread, then started on the default
    // executor in its own task.
    params.getEvent.getAdded.asScala.map(folder => createProject(folder.getUri)).foreach(kind => IDEExecutors.defaultExecutor().execute(() => start(kind)))
  }

  /**
   * Completes with null once every kind has shut down, off the message thread.
   */
  override def shutdown(): CompletableFuture[AnyRef] = CompletableFuture.supplyAsync(() => {
    workspaceServiceManager.projectKinds().foreach(_.shutdown())
    null
  })

  /**
   * Nothing happens on exit; projects are stopped by shutdown.
   */
  override def exit(): Unit = {}

  override def getTextDocumentService: TextDocumentService = textDocumentService

  override def getWorkspaceService: WorkspaceService = workspaceServiceManager.workspaceService()

  /**
   * Runs the action only for a document of a registered project under the server's scheme;
   * anything else is ignored without a message.
   */
  private def documentOf[T](uri: String)(action: (ProjectFileSystemService, DataWeaveToolingService, String) => T): Unit = {
    val normalized = URLUtils.normalize(uri)
    // Only documents of the server's file scheme (`file` by default) are the projects' files.
    workspaceServiceManager.projectKind(normalized).filter(_ => uri.startsWith(fileScheme + ":")).foreach(kind => {
      action(kind.toolingService(classOf[ProjectFileSystemService]), kind.toolingService(classOf[DataWeaveToolingService]), normalized)
    })
  }

  // The requests' handler of each open document, by its uri.
  private val documents = new ConcurrentHashMap[String, DWTextDocumentService]()

  private def requestOf[T](uri: String)(request: DWTextDocumentService => CompletableFuture[T]): CompletableFuture[T] = {
    // A request for a document without a handler (never opened, closed, or outside any project)
    // completes with null, which the protocol reads as no result.
    Option(documents.get(URLUtils.normalize(uri))).map(request).getOrElse(CompletableFuture.completedFuture(null.asInstanceOf[T]))
  }

  private val textDocumentService = new TextDocumentService {
    override def didOpen(params: DidOpenTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, tooling, uri) => {
      // The text is stored before validation, so the diagnostics describe what the client sent.
      fs.open(uri, params.getTextDocument.getText)
      tooling.validateAndPublish(params.getTextDocument.getUri)
      // It reads the project's files as the tooling does, the open ones as the client last sent them.
      val kind = tooling.projectKind()
      // A handler is created only when the project's vfs knows the file; requests for other files
      // answer null.
      Option(kind.vfs().file(uri)).foreach(_ => {
        val service = new DWTextDocumentService(kind.vfs(), kind.toolingService(classOf[AgentBasedDataFormatDescriptorProviderService]), kind.projectMetadata().home().getAbsolutePath)
        service.didOpen(params)
        // Stored under the normalized uri, the same key requestOf looks up.
        documents.put(uri, service)
      })
    })

    override def didChange(params: DidChangeTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, _, uri) => {
      // With full sync the last change holds the whole text and earlier ones are superseded; an
      // empty change list leaves the file as it was.
      params.getContentChanges.asScala.lastOption.foreach(change => fs.change(uri, change.getText))
    })

    override def didClose(params: DidCloseTextDocumentParams): Unit = documentOf(params.getTextDocument.getUri)((fs, _, uri) => {
      fs.close(uri)
      // The handler is dropped on close, so later requests for this uri answer null.
      documents.remove(uri)
    })

    // Nothing happens on save; the content is already known from the open and change
    // notifications.
    override def didSave(params: DidSaveTextDocumentParams): Unit = {}

    // Each feature delegates to the open document's handler through requestOf.
    override def completion(params: CompletionParams): CompletableFuture[messages.Either[java.util.List[CompletionItem], CompletionList]] = requestOf(params.getTextDocument.getUri)(_.completion(params))

    override def hover(params: HoverParams): CompletableFuture[Hover] = requestOf(params.getTextDocument.getUri)(_.hover(params))

    override def definition(params: DefinitionParams): CompletableFuture[messages.Either[java.util.List[_ <: Location], java.util.List[_ <: LocationLink]]] = requestOf(params.getTextDocument.getUri)(_.definition(params))

    override def references(params: ReferenceParams): CompletableFuture[java.util.List[_ <: Location]] = requestOf(params.getTextDocument.getUri)(_.references(params))

    override def rename(params: RenameParams): CompletableFuture[WorkspaceEdit] = requestOf(params.getTextDocument.getUri)(_.rename(params))

    override def documentSymbol(params: DocumentSymbolParams): CompletableFuture[java.util.List[messages.Either[SymbolInformation, DocumentSymbol]]] = requestOf(params.getTextDocument.getUri)(_.documentSymbol(params))

    override def formatting(params: DocumentFormattingParams): CompletableFuture[java.util.List[_ <: TextEdit]] = requestOf(params.getTextDocument.getUri)(_.formatting(params))
  }
}
