// Stand-in for the IDE platform's Maven API (org.mule.dx.platform.api.maven).
package org.mule.dx.platform.api.maven

import java.nio.file.Path
import java.util.Optional

import org.mule.dx.platform.api.dependency.DependencyModel
import org.mule.dx.platform.api.dependency.DependencyModelManager
import org.mule.maven.client.api.model.RemoteRepository
import org.mule.maven.pom.parser.api.model.BundleScope

/** Runs Maven goals on a pom. */
trait Maven {
  def executeWithPom(pom: Path, goals: java.util.List[String]): MavenExecutionResult
}

class MavenExecutionResult(exitCode: Int) {
  def isSuccess(): Boolean = exitCode == 0

  override def toString: String = if (isSuccess()) "SUCCESS" else s"FAILURE (exit code $exitCode)"
}

/** A Maven artifact as a dependency model. */
trait MavenDependencyModel extends DependencyModel {
  def getGroupId(): String

  def getArtifactId(): String

  def getBaseVersion(): String

  def getClassifier(): Optional[String]

  def getType(): String

  def getScope(): BundleScope

  def toMavenNativeModel(): org.apache.maven.model.Dependency
}

trait MavenDependencyModelManager extends DependencyModelManager[MavenDependencyModel] {
  def getAnypointExchangeRepository(): RemoteRepository
}
