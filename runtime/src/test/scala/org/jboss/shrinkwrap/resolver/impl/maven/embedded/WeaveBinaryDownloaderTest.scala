/*
 * Checks that a distribution served over HTTP is downloaded byte for byte and can then be
 * unzipped. A local HTTP server serves a zip built in memory, answering HEAD with no length and
 * GET with the bytes. The test downloads into a temporary directory, compares the file with the
 * served bytes, then extracts it and reads back its one entry.
 */
package org.jboss.shrinkwrap.resolver.impl.maven.embedded

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test

class WeaveBinaryDownloaderTest {

  @Test
  def downloadsADistributionAndExtractsIt(): Unit = {
    val zipped = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(zipped)
    zip.putNextEntry(new ZipEntry("dist/readme.txt"))
    zip.write("hello".getBytes(StandardCharsets.UTF_8))
    zip.close()
    // Port 0 lets the system pick a free port, which is read back later from getAddress to build
    // the URL.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/dist/tool-1.0.zip", exchange => {
      // The size is asked for with a HEAD first; none is told here.
      if (exchange.getRequestMethod == "HEAD") exchange.sendResponseHeaders(200, -1)
      else {
        // The body length is given here, so the client receives exactly the zip's bytes.
        exchange.sendResponseHeaders(200, zipped.size())
        exchange.getResponseBody.write(zipped.toByteArray)
      }
      exchange.close()
    })
    server.start()
    try {
      val dir = Files.createTempDirectory("dist").toFile
      val downloaded = WeaveBinaryDownloader.download(dir, new URL(s"http://127.0.0.1:${server.getAddress.getPort}/dist/tool-1.0.zip"))
      assertArrayEquals(zipped.toByteArray, Files.readAllBytes(downloaded.toPath))
      val extracted = WeaveFileExtractor.extract(downloaded, new java.io.File(dir, "extracted"))
      assertEquals("hello", new String(Files.readAllBytes(extracted.toPath.resolve("dist/readme.txt")), StandardCharsets.UTF_8))
    } finally {
      // Stops the server even when an assertion fails, so the port is released.
      server.stop(0)
    }
  }
}
