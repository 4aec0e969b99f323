/*
 * Defines the `ProjectKind` contract, what a kind is created with, and the factories that create
 * kinds. `Settings` holds named string values that `update` overwrites from client configuration
 * while reporting which ones changed. The version defaults come from `RUNTIME_VERSION`, which is
 * read lazily from a bundled properties file. `WeaveArtifacts` builds runtime coordinates from the
 * settings each time it is asked, so a changed version affects the next resolution.
 */
package org.mule.weave.lsp.project

import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

import org.mule.dx.platform.api.project.Project
import org.mule.weave.extension.api.component.agent.AgentExecutorManager
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProvider
import org.mule.weave.extension.api.extension.agent.WeaveAgentContribution
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding
import org.mule.weave.extension.api.extension.validation.WeaveValidator
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.indexer.ModuleInformation
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.components.SampleDataComponent
import org.mule.weave.lsp.services.ClientLoggerFactory
import org.mule.weave.lsp.services.ToolingService
import org.mule.weave.lsp.services.WorkspaceEditService
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.utils.URLUtils
import org.mule.weave.v2.editor.VirtualFileSystem

/**
  * A project of the workspace as the language server runs it: its files, services and components.
  */
trait ProjectKind {

  def vfs(): VirtualFileSystem

  def toolingService[T <: ToolingService](toolingService: Class[T]): T

  def project(): Project

  def projectMetadata(): ProjectMetadata

  def eventBus(): InternalEventBus

  def initialize(): Unit

  def initialized(): Unit

  def shutdown(): Unit

  def isStarted(): Boolean

  def structure(): WeaveProjectStructure

  def reloadStructure(): Unit

  def customAnnotations(): Array[WeaveAnnotationProcessorBinding]

  def customCodeActions(): Array[WeaveCodeActionProvider]

  def customValidators(): Array[WeaveValidator]

  def agentContributions(): Array[WeaveAgentContribution]

  def dependencyManager(): WeaveDependencyComponent

  def buildManager(): WeaveBuildComponent

  def sampleDataManager(): SampleDataComponent

  def metadataProvider(): WeaveMetadataProviderComponent

  def agentExecutorManager(): AgentExecutorManager

  def watchedFolders(): java.util.Set[File]

  def updateWatchedFolders(folders: java.util.Set[File]): Unit

  /**
    * Whether the file is in the project's folder.
    */
  def isProjectFile(uri: String): Boolean = URLUtils.isChildOf(uri, projectMetadata().home())

  /**
   * Reads the setting at each call, so it reflects the latest `update`.
   */
  def getWeaveVersion(): String = projectMetadata().settings().wlangVersion.value()
}

/**
  * What a project kind is created with.
  */
case class ProjectKindContext(projectMetadata: ProjectMetadata, loggerFactory: ClientLoggerFactory, client: DataWeaveProtocolClient,
                              jobManagerService: JobManagerService, workspaceEditService: WorkspaceEditService,
                              artifactIndexCache: ConcurrentHashMap[String, Array[ModuleInformation]])

trait ProjectKindFactory {

  /**
   * `createKind` answers an `Option` so a factory can decline a project, while
   * `createDefaultProjectKind` must always produce one.
   */
  def createDefaultProjectKind(context: ProjectKindContext): ProjectKind

  def createKind(context: ProjectKindContext): Option[ProjectKind]
}

/**
 * A named mutable value with no validation; it is volatile so a value set on the configuration
 * thread is seen by readers on other threads.
 */
class Setting[T](val name: String, @volatile private var current: T) {

  def value(): T = current

  def set(value: T): Unit = current = value
}

/**
  * The language server's settings (`didChangeConfiguration`, under `data-weave` or at the top).
  */
class Settings {

  /**
   * Both version settings default to `RUNTIME_VERSION`, which is null when the properties file or
   * its key is absent.
   */
  val wlangVersion = new Setting[String](Settings.WLANG_VERSION_PROP_NAME, Settings.RUNTIME_VERSION)
  val languageLevelVersion = new Setting[String](Settings.LANGUAGE_LEVEL_PROP_NAME, "2.0")
  val batVersion = new Setting[String](Settings.BAT_VERSION_PROP_NAME, Settings.RUNTIME_VERSION)
  val agentClasspath = new Setting[String](Settings.AGENT_CLASSPATH_PROP_NAME, "")
  val previewTimeout = new Setting[String](Settings.PREVIEW_TIMEOUT_PROP_NAME, "10000")
  val unsecureLmToolRunScriptSetting = new Setting[String](Settings.UNSECURE_LM_TOOL_RUN_SCRIPT_PROP_NAME, "false")

  /**
   * Scala's `toBoolean` accepts only "true" or "false" in any letter case and throws
   * `IllegalArgumentException` for any other value.
   */
  def unsecureLmToolRunScript(): Boolean = unsecureLmToolRunScriptSetting.value().toBoolean

  /**
   * `update` walks only this list, so a setting left out of it never changes.
   */
  private def all: Seq[Setting[String]] = Seq(wlangVersion, languageLevelVersion, batVersion, agentClasspath, previewTimeout, unsecureLmToolRunScriptSetting)

  /**
    * Takes the given values; answers the names of the settings that changed.
    */
  def update(values: Map[String, String]): Array[String] = {
    // With wlangVersion at "2.4.0" and languageLevel at "2.0", the input {wlangVersion: "2.5.0",
    // languageLevel: "2.0"} sets only wlangVersion and returns ["wlangVersion"]; absent keys leave
    // their settings as they are, and unknown keys are ignored.
    all.filter(s => values.get(s.name).exists(_ != s.value())).map(s => {
      s.set(values(s.name))
      s.name
    }).toArray
  }
}

object Settings {
  val WLANG_VERSION_PROP_NAME = "wlangVersion"
  val LANGUAGE_LEVEL_PROP_NAME = "languageLevel"
  val BAT_VERSION_PROP_NAME = "batVersion"
  val AGENT_CLASSPATH_PROP_NAME = "agentClasspath"
  val PREVIEW_TIMEOUT_PROP_NAME = "previewTimeout"
  val UNSECURE_LM_TOOL_RUN_SCRIPT_PROP_NAME = "unsecureLmToolRunScript"

  /** The version of the runtime this plug-in was built with. */
  lazy val RUNTIME_VERSION: String = {
    val properties = new Properties()
    // The stream is closed after loading, and a missing resource leaves the properties empty.
    Option(getClass.getClassLoader.getResourceAsStream("dw-lsp.properties")).foreach(in => try properties.load(in) finally in.close())
    // Being lazy, the file is read once on first use; `getProperty` answers null if the key is
    // absent.
    properties.getProperty("runtime.version")
  }
}

/**
  * The Maven coordinates of an artifact, for a project's settings.
  */
trait MavenArtifactIdResolver {
  def artifactName(projectMetadata: ProjectMetadata): String
}

/**
  * The modules each kind of project resolves by default: the runtime, at the version of the settings.
  */
object WeaveArtifacts {

  /**
   * The coordinate is built at each call, so a wlangVersion of "2.4.0" gives
   * `org.mule.weave:runtime:2.4.0`.
   */
  private val RUNTIME: MavenArtifactIdResolver = metadata => s"org.mule.weave:runtime:${metadata.settings().wlangVersion.value()}"

  /**
   * Resolves the same artifact, taking its version from batVersion instead.
   */
  private val BAT_RUNTIME: MavenArtifactIdResolver = metadata => s"org.mule.weave:runtime:${metadata.settings().batVersion.value()}"

  /**
   * The native and basic module lists hold the same runtime resolver.
   */
  val NATIVE_MODULES: Array[MavenArtifactIdResolver] = Array(RUNTIME)

  val BASIC_MODULES: Array[MavenArtifactIdResolver] = Array(RUNTIME)

  val BAT_MODULES: Array[MavenArtifactIdResolver] = Array(BAT_RUNTIME)
}
