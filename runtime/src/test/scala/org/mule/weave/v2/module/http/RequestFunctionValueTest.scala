/*
 * Runs a script that calls the native http::RequestFunctionValue against a local server. The
 * server echoes the request body with status 201. The test checks that the script sees no error,
 * the status and the echoed body as raw.
 */
package org.mule.weave.v2.module.http

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine
import org.mule.weave.v2.runtime.ScriptingBindings

class RequestFunctionValueTest {

  @Test
  def scriptPostsTheBodyAndAnswersTheStatus(): Unit = {
    // Port 0 takes any free port, which is read back below to build the URL.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/echo", exchange => {
      // The response length is the byte length of the echoed body, which sendResponseHeaders needs
      // before the body is written.
      val body = scala.io.Source.fromInputStream(exchange.getRequestBody).mkString.getBytes
      exchange.sendResponseHeaders(201, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val url = s"http://127.0.0.1:${server.getAddress.getPort}/echo"
      val script = "%dw 2.0\nfun request(r) = native(\"http::RequestFunctionValue\")\noutput application/json indent=false\n---\n" +
        s"""do { var r = request({url: "$url", method: "POST", body: "hello"}) --- [r.err, r.status, r.raw] }"""
      // Compiled with no input names and written with empty bindings.
      assertEquals("""[false,201,"hello"]""", new DataWeaveScriptingEngine().compile(script, Array[String]()).write(new ScriptingBindings()).getContentAsString)
    } finally {
      // Stopped with no delay, even when the assertion fails.
      server.stop(0)
    }
  }
}
