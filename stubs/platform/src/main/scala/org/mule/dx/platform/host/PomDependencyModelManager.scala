// Stand-in for the IDE platform's default dependency-model manager of a Maven project: it reads and writes the
// dependencies of the project's pom.xml.
package org.mule.dx.platform.host

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.net.URI
import java.util.Optional
import java.util.concurrent.CompletableFuture

import org.apache.maven.model.Dependency
import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.apache.maven.model.io.xpp3.MavenXpp3Writer
import org.mule.dx.platform.api.dependency.DependencyModel
import org.mule.dx.platform.api.dependency.DependencyModelManager
import org.mule.dx.platform.api.dependency.DependencyModelManagerFactory
import org.mule.dx.platform.api.dependency.DependencyModelMutator
import org.mule.dx.platform.api.event.DependencyModelChangeEvent
import org.mule.dx.platform.api.event.ProjectDescriptorChangedEvent
import org.mule.dx.platform.api.maven.MavenDependencyModel
import org.mule.dx.platform.api.project.Project
import org.mule.maven.pom.parser.api.model.BundleScope

import scala.collection.JavaConverters._

/** Applies to every project folder that holds a `pom.xml`. */
class PomDependencyModelManagerFactory extends DependencyModelManagerFactory {
  /**
   * Reads and writes the dependencies of the pom.xml in a project's folder, for any project whose
   * folder holds that file. loadModel reads the pom into one PomDependency for the project with
   * its direct dependencies as children. The mutator reads the pom once when created and adds a
   * dependency unless one with the same group, artifact and classifier is present. It rewrites the
   * whole file only on persist, and change events are ignored.
   */
  override def applies(project: Project): Boolean = pomOf(project).isFile

  override def create(project: Project): DependencyModelManager[_] = new PomDependencyModelManager(pomOf(project))

  private def pomOf(project: Project) = new File(new File(project.getLocation()), "pom.xml")
}

class PomDependencyModelManager(pom: File) extends DependencyModelManager[MavenDependencyModel] {

  private def read(): Model = {
    val reader = new FileReader(pom)
    try new MavenXpp3Reader().read(reader) finally reader.close()
  }

  override def loadModel(): CompletableFuture[MavenDependencyModel] = CompletableFuture.supplyAsync(() => {
    val model = read()
    new PomDependency(pom.toURI, model.getGroupId, model.getArtifactId, model.getVersion, null, model.getPackaging, null,
      model.getDependencies.asScala.map(dependency => new PomDependency(null, dependency.getGroupId, dependency.getArtifactId,
        dependency.getVersion, dependency.getClassifier, dependency.getType, dependency.getScope, Seq()): DependencyModel))
  })

  /** Adds a dependency unless the pom already declares its group, artifact and classifier; `persist` writes the pom. */
  override def mutator(): Optional[DependencyModelMutator[MavenDependencyModel]] = Optional.of(new DependencyModelMutator[MavenDependencyModel] {
    private val model = read()

    override def addDependency(dependency: MavenDependencyModel): Boolean = {
      val added = dependency.toMavenNativeModel()
      val present = model.getDependencies.asScala.exists(d =>
        d.getGroupId == added.getGroupId && d.getArtifactId == added.getArtifactId && Option(d.getClassifier) == Option(added.getClassifier))
      if (!present) model.addDependency(added)
      true
    }

    override def persist(): Unit = {
      val writer = new FileWriter(pom)
      try new MavenXpp3Writer().write(writer, model) finally writer.close()
    }
  })

  override def onDependencyModelChanged(event: DependencyModelChangeEvent): Unit = {}

  override def onProjectDescriptorContentChange(event: ProjectDescriptorChangedEvent): Unit = {}
}

class PomDependency(location: URI, groupId: String, artifactId: String, version: String, classifier: String, `type`: String, scope: String, dependencies: Seq[DependencyModel])
    extends MavenDependencyModel {
  override def getId(): String = s"$groupId:$artifactId:$version"

  override def getDependencies(): java.util.Collection[DependencyModel] = dependencies.asJava

  override def getSystemID(): String = getId()

  override def getVersion(): String = version

  override def getLocation(): URI = location

  override def getGroupId(): String = groupId

  override def getArtifactId(): String = artifactId

  override def getBaseVersion(): String = version

  override def getClassifier(): Optional[String] = Optional.ofNullable(classifier)

  override def getType(): String = `type`

  override def getScope(): BundleScope = Option(scope).map(s => BundleScope.valueOf(s.toUpperCase)).orNull

  override def toMavenNativeModel(): Dependency = {
    val dependency = new Dependency()
    dependency.setGroupId(groupId)
    dependency.setArtifactId(artifactId)
    dependency.setVersion(version)
    dependency.setClassifier(classifier)
    dependency.setType(`type`)
    dependency.setScope(scope)
    dependency
  }
}
