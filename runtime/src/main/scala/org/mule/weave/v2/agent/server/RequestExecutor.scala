/*
 * Turns a client request into a response by looking up the named command in a registry built from
 * the optional external contribution, running it on the request body and wrapping the result with
 * the request id. Custom requests run the command inside their own classpath. Any throwable,
 * including the one raised for an unknown command name, becomes an error response carrying the
 * stack trace, so execute never throws to its caller.
 */
package org.mule.weave.v2.agent.server

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.Response
import org.mule.weave.v2.agent.api.message.Result
import org.mule.weave.v2.agent.api.message.SuccessResponse
import org.mule.weave.v2.agent.api.message.UnexpectedErrorResponse
import org.mule.weave.v2.agent.commons.dto.CustomRequest
import org.mule.weave.v2.agent.commons.dto.Request
import org.mule.weave.v2.agent.commons.utils.ExceptionHelper
import org.mule.weave.v2.agent.server.util.WeaveRuntimeUtils

class RequestExecutor(externalCommandContribution: Option[ExternalCommandContribution]) {

  private val registry = CommandRegistry(externalCommandContribution)

  def execute(request : Request) : Response = {
    try {
      val maybeCommand: Option[Command[Body, Result]] = registry.getAvailableCommand(request.clientRequest.commandName)
      if (maybeCommand.isDefined) {
        val cmd = maybeCommand.get
        val result = request match {
          // Custom requests run the command with their own classpath
          case CustomRequest(r, classpath) => WeaveRuntimeUtils.runWithinClasspath(classpath) { () => {
            cmd.execute(request.clientRequest.body)
          }
          }
          case r => cmd.execute(request.clientRequest.body)
        }
        SuccessResponse(request.clientRequest.id, result)
      } else {
        throw new IllegalArgumentException(s"Unrecognized command `${request.clientRequest.commandName}` instance.")
      }
    } catch {
      // Catching Throwable turns errors as well as exceptions into a response that keeps the
      // client's request id.
      case t: Throwable =>
        val stacktrace = ExceptionHelper.getStackTraceString(t)
        UnexpectedErrorResponse(request.clientRequest.id, stacktrace)
    }
  }
}

object RequestExecutor {

  /**
   * With no argument, the registry is built without any external commands.
   */
  def apply(externalCommandContribution: Option[ExternalCommandContribution] = None): RequestExecutor = new RequestExecutor(externalCommandContribution)

}
