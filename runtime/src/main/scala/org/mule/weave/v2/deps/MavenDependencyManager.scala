/*
 * Resolves a Maven coordinate with coursier and downloads its artifacts into a file cache.
 * retrieve first resolves the dependency graph on the calling thread. It then gathers every
 * artifact download into one task run on the supplied executor and hands the callback a future of
 * the files that arrived. Download failures go to the message collector instead.
 */
package org.mule.weave.v2.deps

import java.io.File
import java.util.concurrent.ExecutorService

import coursier.cache.{ArtifactError, Cache, FileCache}
import coursier.util.{Gather, Task}
import coursier.{Dependency, MavenRepository, Module, ModuleName, Organization, Resolution}

import scala.concurrent.duration.DurationInt
import scala.concurrent.ExecutionContext

class MavenDependencyManager(cacheDirectory: File,
                             executor: ExecutorService,
                             logger: coursier.cache.CacheLogger = coursier.cache.CacheLogger.nop,
                             repositories: Seq[MavenRepository] = MavenRepositories.DEFAULT_REPOSITORIES) extends DependencyManager {

  /**
   * Cached entries are kept for one day before being checked again, and no credentials are sent to
   * repositories.
   */
  private val cache: Cache[Task] = FileCache()
    .withLocation(cacheDirectory)
    .withLogger(logger)
    .withPool(executor)
    .withTtl(1.day)
    .noCredentials

  implicit val context = ExecutionContext.fromExecutor(executor)

  override def retrieve(artifactId: String, controller: ArtifactResolutionCallback, messageCollector: DependencyManagerMessageCollector): Unit = {
    import coursier._
    // Expected format: organization:name:version
    val parts = artifactId.split(':')
    // For "g:a:1.0" this gives organization g, name a and version 1.0; any parts after the third
    // are ignored.
    val dependency = Dependency(Module(Organization(parts(0)), ModuleName(parts(1))), parts(2))

    val start = Resolution(Seq(dependency))

    val fetch = ResolutionProcess.fetch(repositories, this.cache.fetch)
    // unsafeRun blocks until the whole graph is resolved, so the callback is reached only after
    // resolution.
    val resolution = start.process.run(fetch).unsafeRun()

    val artifact = Gather[Task].gather(resolution.artifacts().map { resolvedArtifact =>
      Task {
        this.cache.file(resolvedArtifact).run.value
      }
    }).future().map { downloads =>
      // Failed downloads are dropped, so the future can complete with fewer artifacts than were
      // resolved.
      downloads.flatMap {
        case Left(ae: ArtifactError) =>
          messageCollector.onError(artifactId, ae.message)
          None
        case Right(file) => Some(Artifact(file))
      }
    }

    controller.downloaded(artifactId, this.kind, artifact)

  }

  override def kind: String = "maven"
}

object MavenRepositories {

  val DEFAULT_REPOSITORIES = Seq(
    coursier.LocalRepositories.Dangerous.maven2Local,
    coursier.MavenRepository("https://repository.example/nexus/content/repositories/releases/"),
    coursier.MavenRepository("https://repository.example/nexus/content/repositories/snapshots/").withChanging(Some(true)),
    coursier.Repositories.central
  )
}
