/*
 * Lists the top-level declarations of each DataWeave file by parsing it into a
 * `ModuleInformation`. `allFunctions` parses every project file on each call. A library's files
 * are parsed only once per artifact id, and the result is kept in a map shared across projects.
 */
package org.mule.weave.lsp.indexer

import java.util.concurrent.ConcurrentHashMap

import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.services.ClientLoggerFactory
import org.mule.weave.lsp.services.ToolingService
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.vfs.LibrariesVirtualFileSystem
import org.mule.weave.lsp.vfs.ProjectFileSystemService
import org.mule.weave.v2.editor.VirtualFile
import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ParsingContextFactory

import scala.collection.JavaConverters._

/**
  * A module and its top-level declarations.
  */
case class ModuleInformation(nameIdentifier: NameIdentifier, path: String, functions: Array[ElementInformation])

/**
  * The top-level declarations of the project's scripts and of its libraries (a library's are kept in the cache
  * shared by the projects).
  */
class LSPWeaveIndexService(loggerFactory: ClientLoggerFactory, projectFileSystem: ProjectFileSystemService, jobManagerService: JobManagerService,
                           artifactIndexCache: ConcurrentHashMap[String, Array[ModuleInformation]]) extends ToolingService {

  /**
   * Null until `initialize`; `allFunctions` then finds no libraries and indexes only the project's
   * files.
   */
  @volatile private var projectKind: ProjectKind = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = this.projectKind = projectKind

  def allFunctions(): Array[ModuleInformation] = {
    val libraries = Option(projectKind).map(_.toolingService(classOf[LibrariesVirtualFileSystem])).map(_.getLibraries()).getOrElse(Array())
    // `computeIfAbsent` parses a library only on the first request for its artifact id, so every
    // project sharing the map reuses that array and two libraries with the same id share one
    // entry.
    val libraryModules = libraries.flatMap(library => artifactIndexCache.computeIfAbsent(library.artifactId(), _ => library.listFiles().asScala.flatMap(index).toArray))
    // Project modules come first, then library modules.
    projectFileSystem.listFiles().asScala.flatMap(index).toArray ++ libraryModules
  }

  private def index(file: VirtualFile): Option[ModuleInformation] = {
    val parsed = new DocumentParser().parse(file.asResource(), ParsingContextFactory.createParsingContext(file.getNameIdentifier))
    // A file that fails to parse yields `None`, so the `flatMap` callers drop it.
    if (!parsed.hasResult()) None else {
      // A module contributes its elements and a script its header directives; any other root gives
      // a module with an empty declaration array.
      val directives = parsed.getResult().astNode match {
        case module: ModuleNode => module.elements
        case document: DocumentNode => document.header.directives
        case _ => Seq()
      }
      // Functions map to kind 0, variables to 1, namespaces to 2, types to 3 and annotations to 4;
      // `collect` drops every other directive, such as imports.
      Some(ModuleInformation(file.getNameIdentifier, file.url(), directives.collect {
        case f: FunctionDirectiveNode => ElementInformation(f.variable.name, 0)
        case v: VarDirective => ElementInformation(v.variable.name, 1)
        case n: NamespaceDirective => ElementInformation(n.prefix.name, 2)
        case t: TypeDirective => ElementInformation(t.variable.name, 3)
        case a: AnnotationDirectiveNode => ElementInformation(a.nameIdentifier.name, 4)
      }.toArray))
    }
  }
}
