/*
 * Provides the virtual file systems that the tooling resolves modules from.
 * ProjectFileSystemService serves the source folders and lays open client documents over the disk.
 * ArtifactVirtualFileSystem reads the scripts of one jar, and LibrariesVirtualFileSystem holds one
 * of those per resolved dependency, rebuilding the set on each ARTIFACT_RESOLVED event.
 * JarFileNameIdentifierResolver gives all of them a module name from a relative path. Changes flow
 * through the project's bus: file events become created, changed or deleted virtual-file events,
 * and changeListener subscribes callers to them.
 */
package org.mule.weave.lsp.vfs

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import org.eclipse.lsp4j.FileChangeType
import org.mule.weave.extension.api.component.dependency.DependencyArtifact
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.components.ProjectStructureHelper
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent
import org.mule.weave.lsp.project.events.OnDependencyArtifactResolved
import org.mule.weave.lsp.services.ToolingService
import org.mule.weave.lsp.services.events.FileChangedEvent
import org.mule.weave.lsp.services.events.OnFileChanged
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.lsp.utils.URLUtils
import org.mule.weave.lsp.utils.VFUtils
import org.mule.weave.lsp.vfs.events.LibrariesAddedEvent
import org.mule.weave.lsp.vfs.events.LibrariesRemovedEvent
import org.mule.weave.lsp.vfs.events.OnLibrariesAdded
import org.mule.weave.lsp.vfs.events.OnLibrariesRemoved
import org.mule.weave.lsp.vfs.events.OnProjectVirtualFileChangedEvent
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileChangedEvent
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileCreatedEvent
import org.mule.weave.lsp.vfs.events.ProjectVirtualFileDeletedEvent
import org.mule.weave.v2.editor.VirtualFile
import org.mule.weave.v2.editor.VirtualFileSystem
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ChainedWeaveResourceResolver
import org.mule.weave.v2.sdk.NameIdentifierHelper
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.JavaConverters._

/**
  * The name a module is imported by, from its path inside a source folder or a jar: `demo/Lib.dwl` is `demo::Lib`.
  */
class JarFileNameIdentifierResolver {
  def resolve(relativePath: String): NameIdentifier = {
    // Backslashes become slashes, a leading slash and the .dwl suffix are dropped, and empty
    // segments are skipped. So `\demo\Lib.dwl` and `demo//Lib.dwl` both become `demo::Lib`.
    NameIdentifier(relativePath.replace('\\', '/').stripPrefix("/").stripSuffix(VFUtils.DWL_EXTENSION).split('/').filter(_.nonEmpty).mkString(NameIdentifier.SEPARATOR))
  }
}

/**
 * content is called on every read and nothing is cached, so each read sees the source as it stands
 * then.
 */
class SimpleVirtualFile(fileSystem: VirtualFileSystem, fileUrl: String, content: () => String, name: NameIdentifier) extends VirtualFile {
  override def fs(): VirtualFileSystem = fileSystem

  override def url(): String = fileUrl

  override def read(): String = content()

  override def getNameIdentifier: NameIdentifier = name
}

/**
  * The scripts of the project: those in its source folders, with the content the client has open in place of
  * what is on disk.
  */
class ProjectFileSystemService(nameResolver: JarFileNameIdentifierResolver) extends VirtualFileSystem with ToolingService {

  /**
   * Keys are normalized uris, so open, change, close and file agree on spelling.
   */
  private val openDocuments = new ConcurrentHashMap[String, String]()
  @volatile private var projectKind: ProjectKind = _
  @volatile private var eventBus: InternalEventBus = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {
    this.projectKind = projectKind
    this.eventBus = eventBus
    eventBus.register(FileChangedEvent.FILE_CHANGED_EVENT, new OnFileChanged {
      override def onFileChanged(uri: String, changeType: FileChangeType): Unit = {
        // A deleted file is neither open nor on disk, so file returns null; an empty-content file
        // is built from the uri so the deletion is still reported. Created or Changed uris outside
        // the source folders are dropped.
        Option(file(uri)).orElse(if (changeType == FileChangeType.Deleted) sourceFile(uri, () => "") else None).foreach(vf => changeType match {
          case FileChangeType.Created => eventBus.fire(new ProjectVirtualFileCreatedEvent(vf))
          case FileChangeType.Changed => eventBus.fire(new ProjectVirtualFileChangedEvent(vf))
          case _ => eventBus.fire(new ProjectVirtualFileDeletedEvent(vf))
        })
      }
    })
  }

  /**
   * This returns an empty array before initialize, so until then every lookup misses.
   */
  def sourceFolders(): Array[File] = Option(projectKind).map(kind => ProjectStructureHelper.sourceFolders(kind.structure())).getOrElse(Array())

  private def sourceFile(uri: String, content: () => String): Option[VirtualFile] = {
    val normalized = URLUtils.normalize(uri)
    URLUtils.toFile(normalized).flatMap(file => sourceFolders().find(folder => URLUtils.isChildOf(normalized, folder)).map(folder => {
      new SimpleVirtualFile(this, normalized, content, nameResolver.resolve(folder.getAbsoluteFile.toPath.normalize().relativize(file.getAbsoluteFile.toPath.normalize()).toString))
    }))
  }

  override def file(uri: String): VirtualFile = {
    val normalized = URLUtils.normalize(uri)
    val open = Option(openDocuments.get(normalized))
    // The open text is looked up at read time, not now, so edits made later are seen; otherwise
    // the file is read from disk as UTF-8.
    sourceFile(normalized, () => Option(openDocuments.get(normalized)).getOrElse(new String(Files.readAllBytes(URLUtils.toFile(normalized).get.toPath), StandardCharsets.UTF_8)))
      .filter(_ => open.isDefined || URLUtils.toFile(normalized).exists(_.isFile)).orNull
  }

  def open(uri: String, content: String): Unit = openDocuments.put(URLUtils.normalize(uri), content)

  def change(uri: String, content: String): Unit = {
    // Unlike open, change also fires a changed event, and only when the uri lies in a source
    // folder.
    open(uri, content)
    Option(file(uri)).foreach(vf => eventBus.fire(new ProjectVirtualFileChangedEvent(vf)))
  }

  /**
   * Later reads of the uri fall back to the disk.
   */
  def close(uri: String): Unit = openDocuments.remove(URLUtils.normalize(uri))

  override def changeListener(listener: VirtualFile => Unit): Unit = {
    // Listeners hear only changed events, not created or deleted ones.
    eventBus.register(ProjectVirtualFileChangedEvent.VIRTUAL_FILE_CHANGED, new OnProjectVirtualFileChangedEvent {
      override def onVirtualFileChanged(vf: VirtualFile): Unit = listener(vf)
    })
  }

  /**
    * Every script of the source folders.
    */
  def listFiles(): java.util.Iterator[VirtualFile] = {
    // Every .dwl file under each existing source folder is listed, found through file so open
    // content applies.
    sourceFolders().filter(_.isDirectory).flatMap(folder => Files.walk(folder.toPath).iterator().asScala.filter(p => VFUtils.isDWFile(p.toString)).toList)
      .flatMap(path => Option(file(URLUtils.toLSPUrl(path.toFile)))).iterator.asJava
  }

  override def asResourceResolver: WeaveResourceResolver = new WeaveResourceResolver {
    override def resolve(name: NameIdentifier): Option[WeaveResource] = resolvePath(NameIdentifierHelper.toWeaveFilePath(name, "/"))

    override def resolvePath(path: String): Option[WeaveResource] = {
      // The name's path is tried in each source folder in order, and the first regular file found
      // is used.
      sourceFolders().map(new File(_, path.stripPrefix("/"))).find(_.isFile).flatMap(f => Option(file(URLUtils.toLSPUrl(f)))).map(_.asResource())
    }
  }
}

/**
  * The scripts of one library jar.
  */
class ArtifactVirtualFileSystem(id: String, jar: File, nameResolver: JarFileNameIdentifierResolver) extends VirtualFileSystem {

  /**
   * Every .dwl entry is read into memory on first use and the zip is closed afterwards; a missing
   * jar gives no entries.
   */
  private lazy val entries: Map[String, String] = {
    if (!jar.isFile) Map() else {
      val zip = new ZipFile(jar)
      try {
        zip.entries().asScala.filter(e => VFUtils.isDWFile(e.getName)).map(e => e.getName -> new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)).toMap
      } finally zip.close()
    }
  }

  def artifactId(): String = id

  /**
   * The url has the form `jar:<jar uri>!/<entry path>`, and file matches urls against exactly this
   * form.
   */
  private def urlOf(path: String): String = s"jar:${jar.toURI}!/$path"

  private def fileOf(path: String): VirtualFile = new SimpleVirtualFile(this, urlOf(path), () => entries(path), nameResolver.resolve(path))

  /**
   * This compares each entry's url in turn, a linear scan over the jar.
   */
  override def file(url: String): VirtualFile = entries.keys.find(urlOf(_) == url).map(fileOf).orNull

  /**
   * Entries are listed in path order, so repeated calls give the same sequence.
   */
  def listFiles(): java.util.Iterator[VirtualFile] = entries.keys.toSeq.sorted.map(fileOf).iterator.asJava

  override def asResourceResolver: WeaveResourceResolver = new WeaveResourceResolver {
    override def resolve(name: NameIdentifier): Option[WeaveResource] = resolvePath(NameIdentifierHelper.toWeaveFilePath(name, "/"))

    // The entry path comes with its leading slash removed, and the resource url is built from the
    // same path.
    override def resolvePath(path: String): Option[WeaveResource] = entries.get(path.stripPrefix("/")).map(content => WeaveResource(urlOf(path.stripPrefix("/")), content))
  }
}

/**
  * The scripts of the project's resolved dependencies.
  */
class LibrariesVirtualFileSystem(nameResolver: JarFileNameIdentifierResolver) extends VirtualFileSystem with ToolingService {

  /**
   * The whole array is replaced on each resolution, never changed in place, so readers always see
   * one consistent set.
   */
  @volatile private var libraries: Array[ArtifactVirtualFileSystem] = Array()
  @volatile private var eventBus: InternalEventBus = _

  override def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {
    this.eventBus = eventBus
    eventBus.register(DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED, new OnDependencyArtifactResolved {
      override def onArtifactsResolved(artifacts: Array[DependencyArtifact]): Unit = {
        val previous = libraries
        // Artifacts without a jar file on disk are skipped.
        libraries = artifacts.filter(a => a.getArtifact != null && a.getArtifact.isFile).map(a => new ArtifactVirtualFileSystem(a.getId, a.getArtifact, nameResolver))
        // The removed event is fired only if libraries existed before, and it is fired ahead of
        // the added event for the new set.
        if (previous.nonEmpty) eventBus.fire(new LibrariesRemovedEvent(previous))
        eventBus.fire(new LibrariesAddedEvent(libraries))
      }
    })
  }

  def getLibraries(): Array[ArtifactVirtualFileSystem] = libraries

  /**
   * The first library in resolution order that has the url answers; later ones are not consulted.
   */
  override def file(url: String): VirtualFile = libraries.toStream.flatMap(l => Option(l.file(url))).headOption.orNull

  // The libraries of the moment: a resolver taken before the dependencies are resolved finds them once they are.
  override def asResourceResolver: WeaveResourceResolver = new ChainedWeaveResourceResolver(new Iterable[WeaveResourceResolver] {
    override def iterator: Iterator[WeaveResourceResolver] = libraries.iterator.map(_.asResourceResolver)
  })

  // The files of the libraries that come and go as the dependencies are resolved change.
  override def changeListener(listener: VirtualFile => Unit): Unit = {
    eventBus.register(LibrariesAddedEvent.LIBRARIES_ADDED, new OnLibrariesAdded {
      // Both events reach the same listener, so after re-resolution a file in both the old and new
      // sets is reported twice.
      override def onLibrariesAdded(libraries: Array[ArtifactVirtualFileSystem]): Unit = libraries.foreach(_.listFiles().asScala.foreach(listener))
    })
    eventBus.register(LibrariesRemovedEvent.LIBRARIES_REMOVED, new OnLibrariesRemoved {
      override def onLibrariesRemoved(libraries: Array[ArtifactVirtualFileSystem]): Unit = libraries.foreach(_.listFiles().asScala.foreach(listener))
    })
  }
}

class CustomLoaderVirtualFileSystem(resolver: CustomLoaderResourceResolver, eventBus: InternalEventBus) extends VirtualFileSystem {

  /**
   * No file is served by url; modules come only through resolver.
   */
  override def file(url: String): VirtualFile = null

  override def asResourceResolver: WeaveResourceResolver = resolver
}

object VirtualFileAdapter {

  /**
    * The file as other plug-ins see it.
    */
  def apply(vf: VirtualFile): org.mule.weave.extension.api.filesystem.VirtualFile = new org.mule.weave.extension.api.filesystem.VirtualFile {
    override def url(): String = vf.url()

    // content reads the underlying file on each call.
    override def content(): String = vf.read()

    override def resourceIdentifier(): org.mule.weave.v2.api.tooling.location.ResourceIdentifier = vf.getNameIdentifier
  }
}
