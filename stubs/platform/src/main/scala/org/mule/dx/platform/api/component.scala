// Stand-in for the IDE platform's component API (org.mule.dx.platform.api.component).
package org.mule.dx.platform.api.component

import org.mule.dx.platform.api.project.Project

/** A per-project component that the platform starts after creating it and stops with the project. */
trait ComponentLifecycle {
  def start(): Unit = {}

  def stop(): Unit = {}
}

/** Creates a project's component of `associatedType`; the platform asks the first factory that applies. */
trait ComponentFactory[T] {
  def associatedType(): Class[_ >: T]

  def applies(project: Project): Boolean = true

  def create(project: Project): T
}
