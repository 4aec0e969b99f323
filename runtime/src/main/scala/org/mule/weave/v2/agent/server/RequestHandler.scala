/*
 * Looks up a command by the request's name, runs it under the request's classpath, and sends a
 * success message with the result. Any failure, including an unknown name, is sent back as an
 * error message with the stack trace.
 */
package org.mule.weave.v2.agent.server

import java.io.File
import java.net.URLClassLoader

import org.mule.weave.v2.agent.api.message.{SuccessResponseServerMessage, UnexpectedServerErrorMessage}
import org.mule.weave.v2.agent.commons.dto.Request
import org.mule.weave.v2.agent.commons.utils.ExceptionHelper

class RequestHandler(protocol: ServerProtocol, externalCommandContribution: Option[ExternalCommandContribution]) {

  /**
   * Built once per handler and reused for every request.
   */
  private val registry = CommandRegistry(externalCommandContribution)

  def handle(request: Request): Unit = {
    try {
      val clientRequest = request.clientRequest
      val maybeCommand = registry.getAvailableCommand(clientRequest.commandName)
      // The throw lands in the catch below, so the client gets an error reply.
      if (!maybeCommand.isDefined) {
        throw new IllegalArgumentException(s"Unrecognized command `${clientRequest.commandName}` instance.")
      }
      val result = runWithinClasspath(request.classpath, {
        maybeCommand.get.execute(clientRequest.body)
      })
      val message = new SuccessResponseServerMessage(clientRequest.id, result)
      protocol.send(message)
    } catch {
      // Catching Throwable reports even fatal errors, under the same request id as a success would
      // use.
      case t: Throwable =>
        val stacktrace = ExceptionHelper.getStackTraceString(t)
        val message = new UnexpectedServerErrorMessage(request.clientRequest.id, stacktrace)
        protocol.send(message)
    }
  }

  // Runs the callback with an isolated context class loader built from the given classpath, if any.
  private def runWithinClasspath[T](classpath: Array[String], callback: => T): T = {
    // A null classpath runs the command under the thread's current loader.
    if (classpath == null) {
      return callback
    }
    val currentThread: Thread = Thread.currentThread()
    val currentClassLoader: ClassLoader = currentThread.getContextClassLoader
    val urls = classpath.toSeq.map(path => new File(path).toURI.toURL)
    // A null parent means only the bootstrap loader is consulted, so the agent's own classes are
    // not visible.
    val classLoader: URLClassLoader = new URLClassLoader(urls.toArray, null)
    currentThread.setContextClassLoader(classLoader)
    try {
      callback
    } finally {
      // Runs even when the callback throws, so the thread never keeps this request's loader,
      // and its jar files are closed.
      currentThread.setContextClassLoader(currentClassLoader)
      classLoader.close()
    }
  }
}

object RequestHandler {

  def apply(protocol: ServerProtocol, externalCommandContribution: Option[ExternalCommandContribution] = None): RequestHandler = new RequestHandler(protocol, externalCommandContribution)
}
