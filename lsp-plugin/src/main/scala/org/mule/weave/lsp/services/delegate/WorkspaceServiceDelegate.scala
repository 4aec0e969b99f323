/*
 * Forwards each workspace notification to a service supplied later. The server can hand this
 * object out first and call initialize once the real WorkspaceService exists; every call after
 * that goes straight to the delegate.
 */
package org.mule.weave.lsp.services.delegate

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.WorkspaceService

/**
  * The workspace service the server hands out before the real one is known.
  */
class WorkspaceServiceDelegate extends WorkspaceService {

  /**
   * Any call made before initialize throws NullPointerException, because delegate is still null.
   */
  @volatile private var delegate: WorkspaceService = _

  def initialize(delegate: WorkspaceService): Unit = this.delegate = delegate

  override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = delegate.didChangeConfiguration(params)

  override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = delegate.didChangeWatchedFiles(params)

  override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = delegate.didChangeWorkspaceFolders(params)

  override def executeCommand(params: ExecuteCommandParams): CompletableFuture[AnyRef] = delegate.executeCommand(params)
}
