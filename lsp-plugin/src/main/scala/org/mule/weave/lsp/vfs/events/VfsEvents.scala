/*
 * Declares the internal events for library and project file changes. Each event pairs a handler
 * trait with a TypedEvent subclass whose `on` forwards the event's payload to that trait's single
 * method. Each event's companion object holds the InternalEventType key passed to TypedEvent, and
 * that key's type parameter fixes which handler trait `on` accepts. Library events carry an array
 * of ArtifactVirtualFileSystem, while project file events carry one VirtualFile.
 */
package org.mule.weave.lsp.vfs.events

import org.mule.weave.lsp.project.events.TypedEvent
import org.mule.weave.lsp.utils.InternalEventHandler
import org.mule.weave.lsp.utils.InternalEventType
import org.mule.weave.lsp.vfs.ArtifactVirtualFileSystem
import org.mule.weave.v2.editor.VirtualFile

trait OnLibrariesAdded extends InternalEventHandler {
  def onLibrariesAdded(libraries: Array[ArtifactVirtualFileSystem]): Unit
}

/**
 * The handler receives the same array this event was built with, not a copy, so changes made to it
 * are shared.
 */
class LibrariesAddedEvent(libraries: Array[ArtifactVirtualFileSystem]) extends TypedEvent(LibrariesAddedEvent.LIBRARIES_ADDED) {
  override protected def on(handler: OnLibrariesAdded): Unit = handler.onLibrariesAdded(libraries)
}

object LibrariesAddedEvent {
  val LIBRARIES_ADDED = new InternalEventType[OnLibrariesAdded]("LIBRARIES_ADDED")
}

trait OnLibrariesRemoved extends InternalEventHandler {
  def onLibrariesRemoved(libraries: Array[ArtifactVirtualFileSystem]): Unit
}

/**
 * Mirrors LibrariesAddedEvent, but under its own key and calling onLibrariesRemoved.
 */
class LibrariesRemovedEvent(libraries: Array[ArtifactVirtualFileSystem]) extends TypedEvent(LibrariesRemovedEvent.LIBRARIES_REMOVED) {
  override protected def on(handler: OnLibrariesRemoved): Unit = handler.onLibrariesRemoved(libraries)
}

object LibrariesRemovedEvent {
  val LIBRARIES_REMOVED = new InternalEventType[OnLibrariesRemoved]("LIBRARIES_REMOVED")
}

trait OnProjectVirtualFileCreatedEvent extends InternalEventHandler {
  def onVirtualFileCreated(vf: VirtualFile): Unit
}

/**
 * The created, changed and deleted events differ only in their key and in the handler method they
 * call; each passes its one VirtualFile through unchanged.
 */
class ProjectVirtualFileCreatedEvent(vf: VirtualFile) extends TypedEvent(ProjectVirtualFileCreatedEvent.VIRTUAL_FILE_CREATED) {
  override protected def on(handler: OnProjectVirtualFileCreatedEvent): Unit = handler.onVirtualFileCreated(vf)
}

object ProjectVirtualFileCreatedEvent {
  val VIRTUAL_FILE_CREATED = new InternalEventType[OnProjectVirtualFileCreatedEvent]("VIRTUAL_FILE_CREATED")
}

trait OnProjectVirtualFileChangedEvent extends InternalEventHandler {
  def onVirtualFileChanged(vf: VirtualFile): Unit
}

class ProjectVirtualFileChangedEvent(vf: VirtualFile) extends TypedEvent(ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED) {
  override protected def on(handler: OnProjectVirtualFileChangedEvent): Unit = handler.onVirtualFileChanged(vf)
}

object ProjectVirtualFileChangedEvent {
  val VIRTUAL_FILE_CHANGED = new InternalEventType[OnProjectVirtualFileChangedEvent]("VIRTUAL_FILE_CHANGED")
}

trait OnProjectVirtualFileDeletedEvent extends InternalEventHandler {
  def onVirtualFileDeleted(vf: VirtualFile): Unit
}

class ProjectVirtualFileDeletedEvent(vf: VirtualFile) extends TypedEvent(ProjectVirtualFileDeletedEvent.VIRTUAL_FILE_DELETED) {
  override protected def on(handler: OnProjectVirtualFileDeletedEvent): Unit = handler.onVirtualFileDeleted(vf)
}

object ProjectVirtualFileDeletedEvent {
  val VIRTUAL_FILE_DELETED = new InternalEventType[OnProjectVirtualFileDeletedEvent]("VIRTUAL_FILE_DELETED")
}
