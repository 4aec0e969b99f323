package org.mule.weave.v2.deps

import java.io.File
import scala.concurrent.Future

/**
 * Defines the contract of the controller that takes as input a dependency manager
 */
trait ArtifactResolutionCallback {

  /**
   * Called when a new artifact was discovered by the annotation processor
   *
   * @param id
   */
  def shouldDownload(id: String, kind: String) = true

  /**
   * Callback that is executed when an artifact was downloaded from the remote repository
   *
   * @param id       The URI of the artifact that was resolve
   * @param artifact The file or the cause of the exception. If it is empty means that there was an exception
   *                 and the dependency could bot be resolved
   */
  def downloaded(id: String, kind: String, artifact: Future[Seq[Artifact]]): Unit

}

/**
 * isDirectory defaults to false; the Maven manager never sets it.
 */
case class Artifact(file: File, isDirectory:Boolean = false)

trait DependencyManager {

  /**
   * Reports the result through controller.downloaded and resolution errors through
   * messageCollector.
   */
  def retrieve(artifactId: String, controller: ArtifactResolutionCallback, messageCollector: DependencyManagerMessageCollector): Unit

  /**
   * Passed to the callback as the kind argument.
   */
  def kind: String

}

trait DependencyManagerMessageCollector {
  def onError(id: String, message: String): Unit
}
