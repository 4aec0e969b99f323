package org.mule.weave.v2.agent.api.message

/**
  * What a client sends to a command. Serializable, as requests travel to the agent server as Java objects.
  */
trait Body extends Serializable

/**
  * What a command answers.
  */
trait Result extends Serializable

/**
  * A call of the command named `commandName`; `id` ties the response to it.
  */
@SerialVersionUID(1000L)
case class ClientRequest(id: String, commandName: String, body: Body)

/**
  * The server's answer to one request, carrying the request's id.
  */
trait Response extends Serializable {
  def id: String
}

@SerialVersionUID(1000L)
case class SuccessResponse(id: String, result: Result) extends Response

/**
  * The command failed or is unknown; `stacktrace` holds the failure as text, since the exception's own classes
  * may not exist on the client.
  */
@SerialVersionUID(1000L)
case class UnexpectedErrorResponse(id: String, stacktrace: String) extends Response
