/*
 * Defines the project-level events that travel on a project's InternalEventBus, each as three
 * parts. There is a one-method handler trait, an event class that carries the payload, and a
 * companion object that holds the single InternalEventType used as the bus key. TypedEvent joins
 * them: the bus looks up handlers by getType and then calls dispatch, which casts the handler back
 * to the event's own trait and calls the method that fits. To add an event, repeat the pattern and
 * register handlers under the companion's type object.
 */
package org.mule.weave.lsp.project.events

import org.mule.weave.extension.api.component.dependency.DependencyArtifact
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.utils.InternalEvent
import org.mule.weave.lsp.utils.InternalEventHandler
import org.mule.weave.lsp.utils.InternalEventType

/**
 * T ties an event class to its handler trait, so on receives a handler of the right type without
 * each subclass casting it.
 */
abstract class TypedEvent[T <: InternalEventHandler](eventType: InternalEventType[T]) extends InternalEvent {

  /**
   * The cast changes only the static type. It returns the same type object the subclass passed in,
   * so the bus finds the handlers registered under that object.
   */
  override def getType: InternalEventType[InternalEventHandler] = eventType.asInstanceOf[InternalEventType[InternalEventHandler]]

  /**
   * The cast succeeds because the bus passes only handlers registered under this event's type, and
   * register requires them to be of type T. A handler of another type would throw
   * ClassCastException here.
   */
  override def dispatch(handler: InternalEventHandler): Unit = on(handler.asInstanceOf[T])

  protected def on(handler: T): Unit
}

trait OnProjectStarted extends InternalEventHandler {
  def onProjectStarted(projectMetadata: ProjectMetadata): Unit
}

class ProjectStartedEvent(projectMetadata: ProjectMetadata) extends TypedEvent(ProjectStartedEvent.PROJECT_STARTED) {
  override protected def on(handler: OnProjectStarted): Unit = handler.onProjectStarted(projectMetadata)
}

object ProjectStartedEvent {
  /**
   * InternalEventType does not override equals, so the bus matches by identity. Only this instance
   * reaches ProjectStartedEvent handlers; a new InternalEventType named "PROJECT_STARTED" would be
   * a separate key.
   */
  val PROJECT_STARTED = new InternalEventType[OnProjectStarted]("PROJECT_STARTED")
}

trait OnProjectStopped extends InternalEventHandler {
  def onProjectStopped(projectMetadata: ProjectMetadata): Unit
}

class ProjectStoppedEvent(projectMetadata: ProjectMetadata) extends TypedEvent(ProjectStoppedEvent.PROJECT_STOPPED) {
  override protected def on(handler: OnProjectStopped): Unit = handler.onProjectStopped(projectMetadata)
}

object ProjectStoppedEvent {
  val PROJECT_STOPPED = new InternalEventType[OnProjectStopped]("PROJECT_STOPPED")
}

trait OnProjectStructureChanged extends InternalEventHandler {
  def onProjectStructureChanged(previous: WeaveProjectStructure, current: WeaveProjectStructure): Unit
}

/**
 * The two structures reach the handler in this order: the one before the change, then the one
 * after.
 */
class ProjectStructureChangedEvent(previous: WeaveProjectStructure, current: WeaveProjectStructure) extends TypedEvent(ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED) {
  override protected def on(handler: OnProjectStructureChanged): Unit = handler.onProjectStructureChanged(previous, current)
}

object ProjectStructureChangedEvent {
  val PROJECT_STRUCTURE_CHANGED = new InternalEventType[OnProjectStructureChanged]("PROJECT_STRUCTURE_CHANGED")
}

trait OnSettingsChanged extends InternalEventHandler {
  /**
   * DataWeaveWorkspaceService fills this array with the names that settings().update reported as
   * changed, and it never fires the event with an empty array. Every handler receives the same
   * array instance.
   */
  def onSettingsChanged(modifiedSettingsName: Array[String]): Unit
}

class SettingsChangedEvent(modifiedSettingsName: Array[String]) extends TypedEvent(SettingsChangedEvent.SETTINGS_CHANGED) {
  override protected def on(handler: OnSettingsChanged): Unit = handler.onSettingsChanged(modifiedSettingsName)
}

object SettingsChangedEvent {
  val SETTINGS_CHANGED = new InternalEventType[OnSettingsChanged]("SETTINGS_CHANGED")
}

trait OnDependencyArtifactResolved extends InternalEventHandler {
  def onArtifactsResolved(artifacts: Array[DependencyArtifact]): Unit
}

/**
 * LibrariesVirtualFileSystem treats this array as the full set of resolved dependencies and
 * replaces its libraries with it, not as a change to add.
 */
class DependencyArtifactResolvedEvent(artifacts: Array[DependencyArtifact]) extends TypedEvent(DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED) {
  override protected def on(handler: OnDependencyArtifactResolved): Unit = handler.onArtifactsResolved(artifacts)
}

object DependencyArtifactResolvedEvent {
  val ARTIFACT_RESOLVED = new InternalEventType[OnDependencyArtifactResolved]("ARTIFACT_RESOLVED")
}

trait OnDependencyArtifactRemoved extends InternalEventHandler {
  def onArtifactsRemoved(artifacts: Array[DependencyArtifact]): Unit
}

class DependencyArtifactRemovedEvent(artifacts: Array[DependencyArtifact]) extends TypedEvent(DependencyArtifactRemovedEvent.ARTIFACT_REMOVED) {
  override protected def on(handler: OnDependencyArtifactRemoved): Unit = handler.onArtifactsRemoved(artifacts)
}

object DependencyArtifactRemovedEvent {
  val ARTIFACT_REMOVED = new InternalEventType[OnDependencyArtifactRemoved]("ARTIFACT_REMOVED")
}
