// Stand-in for the IDE platform's API (org.mule.dx.platform.api), which can't be had: the types and members the
// plug-ins call. PlatformHost implements them.
package org.mule.dx.platform.api

import java.io.File
import java.util.Optional

import com.google.inject.AbstractModule
import org.mule.dx.platform.api.project.Project

/** A plug-in's Guice module; the host installs every one it finds into its injector. */
abstract class MuleDXModule extends AbstractModule

/** The projects open in the workspace. */
trait WorkspaceManager {
  def getProjectById(id: String): Optional[Project]

  def getProjects(): java.util.List[Project]

  def addProject(project: Project): Unit
}

/** The JDK that the platform runs tools with. */
trait JDKManager {
  def getJavaHome(): File
}
