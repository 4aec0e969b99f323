// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.docs

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Optional

import scala.collection.JavaConverters._

/**
  * Stand-in for the maker's portal client: logs in, then uploads the pages of a docs folder for one version of a
  * library, over a plain protocol that the portal stand-in (PortalStandIn) serves.
  *
  * The portal is the maker's server, which isn't rebuilt: the client talks to the portal named by the setting
  * `weave.docs.portalUrl` (a system property), on this machine by default, never to the host the build derives.
  */
class AnypointAPIHelper(baseUrl: String) {

  private val portalUrl = System.getProperty(AnypointAPIHelper.PORTAL_URL, AnypointAPIHelper.LOCAL_PORTAL).stripSuffix("/")

  private val client = HttpClient.newHttpClient()

  /**
    * The token of the session; fails when the portal refuses the user.
    */
  def login(username: String, password: String): String = {
    val form = Seq("username" -> username, "password" -> password).map(p => p._1 + "=" + URLEncoder.encode(String.valueOf(p._2), "UTF-8")).mkString("&")
    val request = HttpRequest.newBuilder(URI.create(portalUrl + "/login"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() != 200) {
      throw new IllegalStateException(s"Login to `$portalUrl` (for `$baseUrl`) failed: ${response.statusCode()} ${response.body()}")
    }
    response.body().trim
  }

  /**
    * Uploads every page under `docsFolder` (by its relative path), then the description and the favicon.
    */
  def uploadPortalPages(docsFolder: File, groupId: String, artifactId: String, version: String, description: String, favicon: Optional[File], token: String, logger: Logger): Unit = {
    val root = docsFolder.toPath
    val pages = Files.walk(root).iterator().asScala.filter(Files.isRegularFile(_)).toList.sortBy(_.toString)
    if (pages.isEmpty) {
      logger.logWarning(s"No pages found in `$docsFolder`.")
    }
    pages.foreach(page => {
      val path = root.relativize(page).iterator().asScala.mkString("/")
      upload(s"$groupId/$artifactId/$version/pages/$path", Files.readAllBytes(page), token)
      logger.logInfo(s"Uploaded page `$path`.")
    })
    Option(description).foreach(text => {
      upload(s"$groupId/$artifactId/$version/description", text.getBytes(StandardCharsets.UTF_8), token)
      logger.logInfo("Uploaded the description.")
    })
    if (favicon.isPresent) {
      upload(s"$groupId/$artifactId/$version/favicon", Files.readAllBytes(favicon.get().toPath), token)
      logger.logInfo("Uploaded the favicon.")
    }
  }

  private def upload(path: String, content: Array[Byte], token: String): Unit = {
    val request = HttpRequest.newBuilder(URI.create(portalUrl + "/portal/" + path))
      .header("Authorization", "Bearer " + token)
      .PUT(HttpRequest.BodyPublishers.ofByteArray(content))
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() / 100 != 2) {
      throw new IllegalStateException(s"Upload of `$path` failed: ${response.statusCode()} ${response.body()}")
    }
  }
}

object AnypointAPIHelper {
  val PORTAL_URL = "weave.docs.portalUrl"
  val LOCAL_PORTAL = "http://127.0.0.1:8099"
}
