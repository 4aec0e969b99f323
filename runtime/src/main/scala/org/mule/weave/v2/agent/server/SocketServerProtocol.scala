package org.mule.weave.v2.agent.server

import java.io.EOFException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

import org.mule.weave.v2.agent.commons.dto.Request

/**
  * Serves requests on 127.0.0.1 at the given port. Over each connection the client writes serialized
  * `Request`s and reads back, for each, the serialized `Response`, until it disconnects.
  * `start` blocks while the server runs; each connection is served on its own thread.
  */
class SocketServerProtocol(port: Int, executor: RequestExecutor) extends ServerProtocol {

  @volatile private var serverSocket: ServerSocket = _

  override def isRunning: Boolean = serverSocket != null && !serverSocket.isClosed

  override def start(): Unit = {
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
    try {
      while (isRunning) {
        val socket = serverSocket.accept()
        val worker = new Thread(() => serve(socket), "agent-connection-" + socket.getPort)
        worker.setDaemon(true)
        worker.start()
      }
    } catch {
      // accept fails this way once disconnect has closed the socket
      case _: SocketException if !isRunning =>
    }
  }

  private def serve(socket: Socket): Unit = {
    try {
      // The output stream goes first, so that both ends can read the other's stream header.
      val out = new ObjectOutputStream(socket.getOutputStream)
      out.flush()
      val in = new ObjectInputStream(socket.getInputStream)
      while (true) {
        val request = in.readObject().asInstanceOf[Request]
        out.writeObject(executor.execute(request))
        out.flush()
        out.reset()
      }
    } catch {
      case _: EOFException | _: SocketException => // the client disconnected
    } finally {
      socket.close()
    }
  }

  override def disconnect(): Unit = {
    if (serverSocket != null) {
      serverSocket.close()
    }
  }
}
