// Stand-in for the IDE platform's background jobs (org.mule.dx.platform.api.task).
package org.mule.dx.platform.api.task

import java.util.concurrent.CompletableFuture

trait ProgressMonitor {
  def reportProgress(message: String): Unit
}

/** A named piece of work that runs once scheduled. */
trait Job[T] {
  def schedule(): CompletableFuture[T]
}

trait JobsManager {
  def createJob[T](name: String, work: java.util.function.Function[ProgressMonitor, T]): Job[T]
}
