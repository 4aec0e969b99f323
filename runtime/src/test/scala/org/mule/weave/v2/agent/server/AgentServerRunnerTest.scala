/*
 * Starts the agent server on a free port in a daemon thread, connects over a socket and sends one
 * serialized preview request, expecting the payload's sum back. A second test checks that a bad
 * port prints the error and the usage and starts nothing.
 */
package org.mule.weave.v2.agent.server

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.net.Socket

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.agent.api.message.ClientRequest
import org.mule.weave.v2.agent.api.message.SuccessResponse
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.FileElement
import org.mule.weave.v2.agent.commons.dto.InternalRequest
import org.mule.weave.v2.agent.commons.dto.RunPreviewBody
import org.mule.weave.v2.agent.commons.dto.SuccessPreviewResult

class AgentServerRunnerTest {

  /**
   * Binds port 0 to get a free port, then closes it at once so the server can bind it; another
   * process may take it in between.
   */
  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  // The server binds a moment after its thread starts, so the first connections may be refused.
  private def connect(port: Int): Socket = {
    var attempts = 0
    while (true) {
      try {
        return new Socket("127.0.0.1", port)
      } catch {
        // Retries refused connections every 50 ms, up to 100 times (about five seconds); after
        // that, the exception escapes and fails the test.
        case e: java.net.ConnectException if attempts < 100 =>
          attempts += 1
          Thread.sleep(50)
      }
    }
    // Never reached, as the loop leaves only by return or by exception; the throw gives the method
    // its Socket result type.
    throw new IllegalStateException()
  }

  @Test
  def commandIsAnsweredOverTheSocket(): Unit = {
    val runner = new AgentServerRunner()
    val port = freePort()
    // The parsed config comes on the Left, so a parse error here makes left.get throw.
    val config = runner.parseArgs(Array("--port", port.toString)).left.get
    val server = new Thread(() => runner.run(config))
    // As a daemon thread, the server doesn't keep the JVM alive after the tests.
    server.setDaemon(true)
    server.start()

    val socket = connect(port)
    try {
      val out = new ObjectOutputStream(socket.getOutputStream)
      // The stream header is flushed before the input stream opens, because ObjectInputStream's
      // constructor blocks until it reads the peer's header; if both sides waited to read first,
      // neither would proceed.
      out.flush()
      val in = new ObjectInputStream(socket.getInputStream)
      val payload = FileElement("payload", "[1, 2]".getBytes("UTF-8"), "application/json")
      val body = RunPreviewBody(Array(payload), "%dw 2.0\noutput application/json\n---\nsum(payload)", "sum.dwl", 10000, null, null, None, unsecured = false)
      out.writeObject(InternalRequest(ClientRequest("42", Commands.RunPreviewCommand, body)))
      out.flush()
      in.readObject() match {
        // The sum of [1, 2], written as JSON, is 3.
        case SuccessResponse("42", result: SuccessPreviewResult) => assertEquals("3", new String(result.result, "UTF-8"))
        case other => fail(s"Unexpected response $other")
      }
    } finally {
      socket.close()
    }
  }

  @Test
  def badArgumentsPrintTheErrorAndTheUsage(): Unit = {
    val printed = new ByteArrayOutputStream()
    Console.withOut(printed) {
      // Console.withOut captures what main prints through Scala's Console.
      AgentServerLauncher.main(Array("--port", "not-a-port"))
    }
    val text = printed.toString("UTF-8")
    assertTrue(text, text.contains("Invalid port `not-a-port`."))
    assertTrue(text, text.contains("Usage: AgentServerLauncher --port <port>"))
    // With no listening message, the server didn't start after the bad argument.
    assertFalse(text, text.contains("listening"))
  }
}
