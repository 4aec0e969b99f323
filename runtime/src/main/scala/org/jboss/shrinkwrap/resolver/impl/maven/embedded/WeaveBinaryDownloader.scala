/*
 * Forwards the Maven directory and distribution URL unchanged to BinaryDownloader.download and
 * returns the File it yields.
 */
package org.jboss.shrinkwrap.resolver.impl.maven.embedded

import java.net.URL
import java.io.File

/*
 * Weaved in delegate 
 */
object WeaveBinaryDownloader {

  def download(mavenDir: File, mavenDistribution: URL): File =
    BinaryDownloader.download(mavenDir, mavenDistribution)
}
