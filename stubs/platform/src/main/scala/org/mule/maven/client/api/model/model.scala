// Stand-in for the Maven client's model (org.mule.maven.client.api.model): the configuration that the language-server
// plug-in resolves dependencies with, as the IDE platform hands it in.
package org.mule.maven.client.api.model

import java.io.File
import java.net.URL
import java.util.Optional
import java.util.Properties

/**
 * Holds a Maven client configuration: local repository, remote repositories with optional
 * credentials, offline and force-update flags and a user settings file, set through
 * MavenConfigurationBuilder, whose build copies the repository list. Every other getter returns a
 * fixed empty, false or null value.
 */
class Authentication(username: String, password: String) {
  def getUsername(): String = username

  def getPassword(): String = password
}

class RemoteRepository(id: String, url: URL, authentication: Optional[Authentication]) {
  def getId(): String = id

  def getUrl(): URL = url

  def getAuthentication(): Optional[Authentication] = authentication
}

class MavenConfiguration(
  localMavenRepositoryLocation: File,
  remoteRepositories: java.util.List[RemoteRepository],
  offlineMode: Boolean,
  forcePolicyUpdateAlways: Boolean,
  userSettingsLocation: Optional[File]) {
  def getLocalMavenRepositoryLocation(): File = localMavenRepositoryLocation

  def getMavenRemoteRepositories(): java.util.List[RemoteRepository] = remoteRepositories

  def getOfflineMode(): Boolean = offlineMode

  def getIgnoreArtifactDescriptorRepositories(): Boolean = false

  def getUserProperties(): Optional[Properties] = Optional.empty()

  def getUserSettingsLocation(): Optional[File] = userSettingsLocation

  def getSettingsSecurityLocation(): Optional[File] = Optional.empty()

  def getGlobalSettingsLocation(): Optional[File] = Optional.empty()

  def getGlobalChecksumPolicy(): String = null

  def getForcePolicyUpdateAlways(): Boolean = forcePolicyUpdateAlways

  def getForcePolicyUpdateNever(): Boolean = false

  def getActiveProfiles(): Optional[java.util.List[String]] = Optional.empty()

  def getInactiveProfiles(): Optional[java.util.List[String]] = Optional.empty()
}

object MavenConfiguration {

  class MavenConfigurationBuilder {
    private var localMavenRepositoryLocation: File = _
    private val remoteRepositories = new java.util.ArrayList[RemoteRepository]()
    private var offlineMode = false
    private var forcePolicyUpdateAlways = false
    private var userSettingsLocation: Optional[File] = Optional.empty()

    def localMavenRepositoryLocation(location: File): MavenConfigurationBuilder = { localMavenRepositoryLocation = location; this }

    def remoteRepository(repository: RemoteRepository): MavenConfigurationBuilder = { remoteRepositories.add(repository); this }

    def offlineMode(offline: Boolean): MavenConfigurationBuilder = { offlineMode = offline; this }

    def forcePolicyUpdateAlways(force: Boolean): MavenConfigurationBuilder = { forcePolicyUpdateAlways = force; this }

    def userSettingsLocation(file: File): MavenConfigurationBuilder = { userSettingsLocation = Optional.of(file); this }

    def build(): MavenConfiguration =
      new MavenConfiguration(localMavenRepositoryLocation, new java.util.ArrayList(remoteRepositories), offlineMode, forcePolicyUpdateAlways, userSettingsLocation)
  }
}
