// Stand-in for the IDE platform's dependency-model API (org.mule.dx.platform.api.dependency).
package org.mule.dx.platform.api.dependency

import java.net.URI
import java.util.Optional
import java.util.concurrent.CompletableFuture

import org.mule.dx.platform.api.component.ComponentFactory
import org.mule.dx.platform.api.component.ComponentLifecycle
import org.mule.dx.platform.api.event.DependencyModelChangeEvent
import org.mule.dx.platform.api.event.ProjectDescriptorChangedEvent

/** A project or artifact with the dependencies it declares. */
trait DependencyModel {
  def getId(): String

  def getDependencies(): java.util.Collection[DependencyModel]

  def getSystemID(): String

  def getVersion(): String

  def getLocation(): URI
}

/** Changes a project's declared dependencies; `persist` writes them back to the project descriptor. */
trait DependencyModelMutator[T <: DependencyModel] {
  def addDependency(dependency: T): Boolean

  def persist(): Unit
}

/** A project's dependency model, loaded on demand and, where the project allows it, changed through a mutator. */
trait DependencyModelManager[T <: DependencyModel] extends ComponentLifecycle {
  def loadModel(): CompletableFuture[T]

  def mutator(): Optional[DependencyModelMutator[T]]

  def onDependencyModelChanged(event: DependencyModelChangeEvent): Unit

  def onProjectDescriptorContentChange(event: ProjectDescriptorChangedEvent): Unit
}

trait DependencyModelManagerFactory extends ComponentFactory[DependencyModelManager[_]] {
  override def associatedType(): Class[_ >: DependencyModelManager[_]] = classOf[DependencyModelManager[_]]
}
