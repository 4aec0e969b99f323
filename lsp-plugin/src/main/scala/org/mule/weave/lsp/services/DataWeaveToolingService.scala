/*
 * Validates the project's scripts and turns the results into protocol diagnostics. Once initialize
 * has run, every ProjectVirtualFileChangedEvent on the bus leads to validateAndPublish on the
 * executor. That call looks the file up in vfs, asks a fresh tooling service from the factory to
 * validate it, converts the messages and sends them through the diagnostics publisher. validate
 * can also check unsaved content under an existing url without touching vfs.
 */
package org.mule.weave.lsp.services

import java.util.concurrent.Executor

import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.extension.plugin.project.DefaultWeaveToolingServiceFactory
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.vfs.SimpleVirtualFile
import org.mule.weave.lsp.vfs.events.OnProjectVirtualFileChangedEvent
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileChangedEvent
import org.mule.weave.v2.editor.ValidationMessages
import org.mule.weave.v2.editor.VirtualFile
import org.mule.weave.v2.editor.VirtualFileSystem
import org.mule.weave.v2.editor.WeaveDocumentToolingService
import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.location.WeaveLocation

import scala.collection.JavaConverters._

/**
  * Checks the project's scripts (modules resolved over the project's files and libraries) and publishes their
  * problems as they change.
  */
class DataWeaveToolingService(projectMetadata: ProjectMetadata, vfs: VirtualFileSystem, diagnosticsPublisher: DiagnosticsPublisherService,
                              toolingServiceFactory: DefaultWeaveToolingServiceFactory, executor: Executor) extends ToolingService {

  /**
   * This is set once by initialize and read from executor threads, so it is volatile; it stays
   * null until initialize runs.
   */
  @volatile private var kind: ProjectKind = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {
    this.kind = projectKind
    eventBus.register(ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED, new OnProjectVirtualFileChangedEvent {
      // Validation runs on the executor, not on the bus thread, so a slow check does not hold up
      // other handlers of the event.
      override def onVirtualFileChanged(vf: VirtualFile): Unit = executor.execute(() => validateAndPublish(vf.url()))
    })
  }

  def projectKind(): ProjectKind = kind

  def openInMemoryDocument(url: String): WeaveDocumentToolingService = toolingServiceFactory.createToolingService(vfs.file(url))

  /**
    * The problems of the document at the url, or of the given content in its place.
    */
  def validate(url: String, content: java.util.Optional[String]): ValidationMessages = {
    // vfs.file returns null for a url it cannot serve. ProjectFileSystemService, for example,
    // returns null for a url outside the source folders or one that is neither open nor on disk.
    // Such urls produce no errors and no warnings.
    val file = vfs.file(url)
    if (file == null) {
      ValidationMessages(Array(), Array())
    } else {
      // The replacement file keeps the original url, file system and name identifier, so imports
      // resolve the same way while only the text differs.
      val checked = if (content.isPresent) new SimpleVirtualFile(file.fs(), file.url(), () => content.get(), file.getNameIdentifier) else file
      toolingServiceFactory.createToolingService(checked).validate()
    }
  }

  def validateAndPublish(url: String): Unit = {
    // Diagnostics are published even when the list is empty. Under LSP that clears what the client
    // showed earlier for this url.
    diagnosticsPublisher.publishDiagnostics(new PublishDiagnosticsParams(url, toDiagnostics(validate(url, java.util.Optional.empty()))))
  }

  /**
   * Errors come first in the list, then warnings, each in the order the validator returned them.
   */
  def toDiagnostics(messages: ValidationMessages): java.util.List[Diagnostic] = {
    (messages.errorMessages.map(toDiagnostic(_, DiagnosticSeverity.Error)) ++ messages.warningMessages.map(toDiagnostic(_, DiagnosticSeverity.Warning))).toList.asJava
  }

  private def toDiagnostic(message: (WeaveLocation, Message), severity: DiagnosticSeverity): Diagnostic = {
    val (location, msg) = message
    def position(p: org.mule.weave.v2.parser.location.Position) = new Position(math.max(0, p.line - 1), math.max(0, p.column - 1))
    new Diagnostic(new Range(position(location.startPosition), position(location.endPosition)), msg.message, severity, "weave")
  }
}
