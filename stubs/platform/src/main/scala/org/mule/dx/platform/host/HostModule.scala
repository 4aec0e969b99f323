// Stand-in for the IDE platform's own services (workspace, projects, jobs, JDK, Maven, GraphQL client, Maven
// configuration), bound beside the plug-ins' modules by PlatformHost.
package org.mule.dx.platform.host

import java.io.File
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import com.google.gson.Gson
import com.google.inject.AbstractModule
import com.google.inject.Inject
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.Provides
import com.google.inject.Singleton
import com.google.inject.util.Types
import org.mule.dx.platform.api.JDKManager
import org.mule.dx.platform.api.WorkspaceManager
import org.mule.dx.platform.api.component.ComponentFactory
import org.mule.dx.platform.api.component.ComponentLifecycle
import org.mule.dx.platform.api.graphql.GraphQlClient
import org.mule.dx.platform.api.maven.Maven
import org.mule.dx.platform.api.maven.MavenExecutionResult
import org.mule.dx.platform.api.project.Project
import org.mule.dx.platform.api.project.ProjectBuilder
import org.mule.dx.platform.api.project.ProjectDescriptor
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder
import org.mule.dx.platform.api.task.Job
import org.mule.dx.platform.api.task.JobsManager
import org.mule.dx.platform.api.task.ProgressMonitor
import org.mule.maven.client.api.model.MavenConfiguration
import org.mule.maven.client.api.model.RemoteRepository
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Binds the host's workspace, project builder, jobs manager, Maven runner, JDK location (the
 * running JVM's java.home) and GraphQL client for Guice, and provides a Maven configuration
 * builder from the user's home folder. HostWorkspaceManager looks up a project by the normalized
 * absolute path of its folder and builds it once with HostProjectBuilder; a path that is not a
 * directory gives an empty Optional and is not cached. Each HostProject creates its components on
 * first request from the ComponentFactory set that the plug-ins bind, with the pom-based factory
 * appended last, injects their members and starts a ComponentLifecycle only when its putIfAbsent
 * wins. Jobs run on a cached thread pool that awaitIdle polls every 100 ms until no thread is
 * active, and Maven runs as an external mvn process.
 */
class HostModule(graphQlUrl: Option[String]) extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[WorkspaceManager]).to(classOf[HostWorkspaceManager])
    bind(classOf[ProjectBuilder]).to(classOf[HostProjectBuilder])
    bind(classOf[JobsManager]).to(classOf[HostJobsManager])
    bind(classOf[Maven]).to(classOf[HostMaven])
    bind(classOf[JDKManager]).toInstance(() => new File(System.getProperty("java.home")))
    bind(classOf[GraphQlClient]).toInstance(new HostGraphQlClient(graphQlUrl))
  }

  /** The user's local repository (`maven.repo.local` or `~/.m2/repository`) and settings, Maven Central; offline under `-Ddx.maven.offline=true`. */
  @Provides
  def mavenConfigurationBuilder(): MavenConfiguration.MavenConfigurationBuilder = {
    val m2 = new File(System.getProperty("user.home"), ".m2")
    val builder = new MavenConfiguration.MavenConfigurationBuilder()
      .localMavenRepositoryLocation(new File(System.getProperty("maven.repo.local", new File(m2, "repository").getPath)))
      .remoteRepository(new RemoteRepository("central", new URL("https://repo.maven.apache.org/maven2/"), Optional.empty()))
      .offlineMode(java.lang.Boolean.getBoolean("dx.maven.offline"))
    val settings = new File(m2, "settings.xml")
    if (settings.isFile) builder.userSettingsLocation(settings) else builder
  }
}

/** Projects are folders: the id is the folder's absolute path. */
@Singleton
class HostWorkspaceManager @Inject() (projectBuilder: com.google.inject.Provider[ProjectBuilder]) extends WorkspaceManager {
  private val projects = new ConcurrentHashMap[String, Project]()

  /** A project not yet known whose id names a folder joins the workspace. */
  override def getProjectById(id: String): Optional[Project] = {
    val folder = Paths.get(id).toAbsolutePath.normalize()
    Optional.ofNullable(projects.computeIfAbsent(folder.toString, _ => if (Files.isDirectory(folder)) projectBuilder.get().id(folder.toString).location(folder.toUri).build() else null))
  }

  override def getProjects(): java.util.List[Project] = new java.util.ArrayList(projects.values())

  override def addProject(project: Project): Unit = projects.put(project.getId(), project)
}

class HostProjectBuilder @Inject() (injector: Injector) extends ProjectBuilder {
  private var id: String = _
  private var location: URI = _
  private var descriptor: ProjectDescriptor = _

  override def id(id: String): ProjectBuilder = { this.id = id; this }

  override def location(location: URI): ProjectBuilder = { this.location = location; this }

  override def descriptor(descriptor: ProjectDescriptor): ProjectBuilder = { this.descriptor = descriptor; this }

  /** Without a descriptor, the folder's: its name, and its `pom.xml` as source where there is one. */
  override def build(): Project = {
    val folder = new File(location)
    val pom = new File(folder, "pom.xml")
    val projectDescriptor = Option(descriptor).getOrElse(new ProjectDescriptorBuilder().name(folder.getName).source(if (pom.isFile) pom.toURI else folder.toURI).build())
    new HostProject(id, location, projectDescriptor, injector)
  }
}

class HostProject(id: String, location: URI, descriptor: ProjectDescriptor, injector: Injector) extends Project {
  private val components = new ConcurrentHashMap[Class[_], AnyRef]()

  override def getId(): String = id

  override def getName(): String = Option(descriptor.getName()).getOrElse(new File(location).getName)

  override def getLocation(): URI = location

  override def getProjectDescriptor(): ProjectDescriptor = descriptor

  override def hasNature(nature: String): Boolean = descriptor.getNatures().contains(nature)

  /**
    * Created on first request by the first factory of that type that applies (the plug-ins' before the host's),
    * its members injected, started. Creation runs outside any lock: a component's start may ask for others.
    */
  override def getComponent[T](componentType: Class[T]): Optional[T] = {
    Option(components.get(componentType)).orElse({
      factories.find(factory => factory.associatedType() == componentType && factory.applies(this)).map(factory => {
        val component = factory.create(this).asInstanceOf[AnyRef]
        injector.injectMembers(component)
        Option(components.putIfAbsent(componentType, component)).getOrElse({
          component match {
            case lifecycle: ComponentLifecycle => lifecycle.start()
            case _ =>
          }
          component
        })
      })
    }).map(componentType.cast).fold(Optional.empty[T]())(Optional.of(_))
  }

  private def factories: Seq[ComponentFactory[_]] = {
    val key = Key.get(Types.setOf(Types.newParameterizedType(classOf[ComponentFactory[_]], Types.subtypeOf(classOf[Object]))))
      .asInstanceOf[Key[java.util.Set[ComponentFactory[_]]]]
    val contributed = Option(injector.getExistingBinding(key)).map(_.getProvider.get().asScala.toSeq).getOrElse(Seq())
    contributed :+ new PomDependencyModelManagerFactory()
  }

  override def equals(other: Any): Boolean = other match {
    case project: Project => project.getId() == id
    case _ => false
  }

  override def hashCode(): Int = id.hashCode

  override def toString: String = s"Project($id)"
}

/** Runs jobs on a cached pool: a job may wait for another one. */
@Singleton
class HostJobsManager extends JobsManager {
  private val logger = LoggerFactory.getLogger(classOf[HostJobsManager])
  private val executor = Executors.newCachedThreadPool().asInstanceOf[ThreadPoolExecutor]

  override def createJob[T](name: String, work: java.util.function.Function[ProgressMonitor, T]): Job[T] = () => {
    CompletableFuture.supplyAsync(() => {
      logger.info("Job started: {}", name)
      try work.apply(message => logger.info("{}: {}", name: Any, message: Any)) finally logger.info("Job finished: {}", name)
    }, executor)
  }

  def awaitIdle(): Unit = while (executor.getActiveCount > 0) Thread.sleep(100)
}

/** Runs `mvn -B [-o] -f POM GOALS` with its output on the current standard output; the result is its exit code. */
class HostMaven extends Maven {
  override def executeWithPom(pom: Path, goals: java.util.List[String]): MavenExecutionResult = {
    val offline = if (java.lang.Boolean.getBoolean("dx.maven.offline")) Seq("-o") else Seq()
    val process = new ProcessBuilder((Seq("mvn", "-B") ++ offline ++ Seq("-f", pom.toString) ++ goals.asScala).asJava).redirectErrorStream(true).start()
    process.getInputStream.transferTo(System.out)
    new MavenExecutionResult(process.waitFor())
  }
}

/** Posts `{query, variables}` to the service given by `--graphql-url`; without one every query fails. */
class HostGraphQlClient(url: Option[String]) extends GraphQlClient {
  private val client = HttpClient.newHttpClient()

  override def query(query: String, variables: java.util.Map[String, Object]): CompletableFuture[String] = url match {
    case Some(endpoint) =>
      val body = new Gson().toJson(Map[String, Object]("query" -> query, "variables" -> variables).asJava)
      val request = HttpRequest.newBuilder(URI.create(endpoint)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
      client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response =>
        if (response.statusCode() == 200) response.body() else throw new IllegalStateException(s"GraphQL service answered ${response.statusCode()}"))
    case None =>
      CompletableFuture.failedFuture(new IllegalStateException("No GraphQL service (--graphql-url) configured"))
  }
}
