/*
 * Checks that a Maven dependency annotation on a script gets its artifact fetched from a local
 * file repository. Each test builds a small repository in a temp folder and registers
 * MavenDependencyAnnotationProcessor on a parsing context. The processor is backed by a
 * MavenDependencyManager that caches into the same folder. The test then pre-compiles a
 * one-variable script that carries the annotation and waits on the future the callback was handed.
 * The file names of the resolved artifacts and the compile's error messages are returned as one
 * pair and compared together.
 */
package org.mule.weave.v2.deps

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.After
import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

class MavenDependencyTest {

  /**
   * Two threads on which the dependency manager runs downloads. JUnit builds a fresh instance for
   * each test, so each test gets its own pool, and shutdown stops it afterwards.
   */
  private val executor = Executors.newFixedThreadPool(2)

  /**
   * Holds both the repository and the download cache, and is new for each test instance.
   */
  private val temp = Files.createTempDirectory("deps").toFile

  /**
   * Writes a minimal pom under the Maven layout group/artifact/version. A name with only this pom
   * has metadata but no jar.
   */
  private def pom(name: String): Unit = {
    val folder = new File(temp, s"repo/org/example/$name/1.0")
    folder.mkdirs()
    val pom = s"<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId><artifactId>$name</artifactId><version>1.0</version></project>"
    Files.write(new File(folder, s"$name-1.0.pom").toPath, pom.getBytes(StandardCharsets.UTF_8))
  }

  /**
    * A file repository holding org.example:lib:1.0 (a pom and a jar) and org.example:nojar:1.0 (a pom only).
    */
  private def repository(): File = {
    pom("nojar")
    pom("lib")
    val folder = new File(temp, "repo/org/example/lib/1.0")
    // The jar only needs to be a readable zip, so it gets a single entry.
    val jar = new ZipOutputStream(new FileOutputStream(new File(folder, "lib-1.0.jar")))
    jar.putNextEntry(new ZipEntry("readme.txt"))
    jar.write("lib".getBytes(StandardCharsets.UTF_8))
    jar.close()
    new File(temp, "repo")
  }

  /**
    * Compiles a script annotated with the artifact and gives the file names of the artifacts that the callback is
    * handed, and the errors reported once they are downloaded.
    */
  private def resolve(artifactId: String): (Seq[String], Seq[String]) = {
    // Filled in by the callback while preCompile runs, and read only after preCompile returns.
    var handed: Future[Seq[Artifact]] = null
    val callback = new ArtifactResolutionCallback {
      override def downloaded(id: String, kind: String, artifact: Future[Seq[Artifact]]): Unit = handed = artifact
    }
    // Only the local file repository is listed, passed as a file URI. The cache sits beside it in
    // the same temp folder.
    val manager = new MavenDependencyManager(new File(temp, "cache"), executor, repositories = Seq(coursier.MavenRepository(repository().toURI.toString)))
    val context = ParsingContextFactory.createParsingContext(NameIdentifier("test"))
    // Keyed by the annotation's name, so the processor runs on the @MavenDependency in the script
    // below during pre-compilation.
    context.registerAnnotationProcessor(MavenDependencyAnnotationProcessor.ANNOTATION_NAME, new MavenDependencyAnnotationProcessor(callback, manager))
    // The import brings MavenDependency into scope. The variable exists only to carry the
    // annotation.
    val script = s"""%dw 2.0
                    |import * from dw::deps::Deps
                    |@MavenDependency(artifactId = "$artifactId")
                    |var x = 1
                    |---
                    |x""".stripMargin
    val result = WeaveCompiler.preCompile(WeaveResourceFactory.fromContent(script), context)
    // A download's error joins the messages when the download ends, so they are read once it has.
    val names = Await.result(handed, 30.seconds).map(_.file.getName)
    (names, result.errorMessages.map(_._2.message))
  }

  @After
  def shutdown(): Unit = executor.shutdown()

  @Test
  def resolvesTheAnnotatedArtifactFromTheRepository(): Unit = {
    // The jar is the only file handed on, and nothing is reported.
    assertEquals((Seq("lib-1.0.jar"), Seq()), resolve("org.example:lib:1.0"))
  }

  @Test
  def givesNoArtifactForOneThatCantBeResolved(): Unit = {
    // An artifact that is absent from the repository gives no files and no error message.
    assertEquals((Seq(), Seq()), resolve("org.example:missing:1.0"))
    // nojar has a pom but no jar. No file is handed on, and exactly one error is reported;
    // errors.toString shows which error on failure.
    val (names, errors) = resolve("org.example:nojar:1.0")
    assertEquals(Seq(), names)
    assertEquals(errors.toString, 1, errors.size)
  }
}
