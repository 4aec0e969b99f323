/*
 * Defines two service-level events with the TypedEvent pattern: a file change reported by the
 * client, and the agent having started for a project. Each has a handler trait, an event class and
 * a companion object holding its bus key.
 */
package org.mule.weave.lsp.services.events

import org.eclipse.lsp4j.FileChangeType
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.project.events.TypedEvent
import org.mule.weave.lsp.utils.InternalEventHandler
import org.mule.weave.lsp.utils.InternalEventType

trait OnFileChanged extends InternalEventHandler {
  def onFileChanged(uri: String, changeType: FileChangeType): Unit
}

/**
 * DataWeaveWorkspaceService fires this on every project that owns the uri, with the uri already
 * normalized; ProjectFileSystemService turns it into virtual-file events.
 */
class FileChangedEvent(uri: String, changeType: FileChangeType) extends TypedEvent(FileChangedEvent.FILE_CHANGED_EVENT) {
  override protected def on(handler: OnFileChanged): Unit = handler.onFileChanged(uri, changeType)
}

object FileChangedEvent {
  val FILE_CHANGED_EVENT = new InternalEventType[OnFileChanged]("FILE_CHANGED_EVENT")
}

trait OnAgentStarted extends InternalEventHandler {
  def onAgentStarted(projectMetadata: ProjectMetadata): Unit
}

class AgentStartedEvent(projectMetadata: ProjectMetadata) extends TypedEvent(AgentStartedEvent.AGENT_STARTED) {
  override protected def on(handler: OnAgentStarted): Unit = handler.onAgentStarted(projectMetadata)
}

object AgentStartedEvent {
  val AGENT_STARTED = new InternalEventType[OnAgentStarted]("AGENT_STARTED")
}
