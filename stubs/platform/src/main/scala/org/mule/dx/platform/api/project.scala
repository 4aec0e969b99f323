// Stand-in for the IDE platform's project API (org.mule.dx.platform.api.project).
package org.mule.dx.platform.api.project

import java.net.URI
import java.util.Optional

/** A project of the workspace: a folder, its descriptor and its components (created by the plug-ins' factories). */
trait Project {
  def getId(): String

  def getName(): String

  /** The project's folder, ending in `/`. */
  def getLocation(): URI

  def getProjectDescriptor(): ProjectDescriptor

  def hasNature(nature: String): Boolean

  def getComponent[T](componentType: Class[T]): Optional[T]
}

trait ProjectBuilder {
  def id(id: String): ProjectBuilder

  def location(location: URI): ProjectBuilder

  def descriptor(descriptor: ProjectDescriptor): ProjectBuilder

  def build(): Project
}

/** What a project is: name, version, the file it was read from (`source`) and its natures. */
class ProjectDescriptor(name: String, description: String, version: String, modelVersion: String, source: URI, natures: java.util.Set[String]) {
  def getName(): String = name

  def getDescription(): String = description

  def getVersion(): String = version

  def getModelVersion(): String = modelVersion

  def getSource(): URI = source

  def getNatures(): java.util.Set[String] = natures
}

class ProjectDescriptorBuilder {
  private var name: String = _
  private var description: String = _
  private var version: String = _
  private var modelVersion: String = _
  private var source: URI = _
  private val natures = new java.util.LinkedHashSet[String]()

  def name(name: String): ProjectDescriptorBuilder = { this.name = name; this }

  def description(description: String): ProjectDescriptorBuilder = { this.description = description; this }

  def version(version: String): ProjectDescriptorBuilder = { this.version = version; this }

  def modelVersion(modelVersion: String): ProjectDescriptorBuilder = { this.modelVersion = modelVersion; this }

  def source(source: URI): ProjectDescriptorBuilder = { this.source = source; this }

  def nature(nature: String): ProjectDescriptorBuilder = { natures.add(nature); this }

  def build(): ProjectDescriptor = new ProjectDescriptor(name, description, version, modelVersion, source, java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet(natures)))
}
