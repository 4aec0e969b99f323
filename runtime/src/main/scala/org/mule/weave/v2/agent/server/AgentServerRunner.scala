package org.mule.weave.v2.agent.server

import scala.util.Try

case class AgentServerConfig(port: Int)

/**
  * Reads the agent server's arguments and runs it.
  */
class AgentServerRunner(externalCommandContribution: Option[ExternalCommandContribution] = None) {

  /**
    * Left holds the config; Right holds what is wrong with the arguments.
    */
  def parseArgs(args: Array[String]): Either[AgentServerConfig, String] = {
    args.toList match {
      case "--port" :: port :: Nil =>
        Try(port.toInt).toOption match {
          case Some(value) if value > 0 && value < 65536 => Left(AgentServerConfig(value))
          case _ => Right(s"Invalid port `$port`.")
        }
      case Nil => Right("Missing argument --port.")
      case _ => Right(s"Unexpected arguments `${args.mkString(" ")}`.")
    }
  }

  def printUsage(): Unit = {
    println("Usage: AgentServerLauncher --port <port>")
    println("  --port <port>  the port to listen on, at 127.0.0.1")
  }

  /**
    * Serves requests until the server is disconnected.
    */
  def run(config: AgentServerConfig): Unit = {
    val protocol = new SocketServerProtocol(config.port, RequestExecutor(externalCommandContribution))
    println(s"Agent server listening on 127.0.0.1:${config.port}")
    protocol.start()
  }
}
