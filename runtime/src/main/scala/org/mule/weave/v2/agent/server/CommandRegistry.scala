package org.mule.weave.v2.agent.server

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.Result
import org.mule.weave.v2.agent.server.commands._

/**
  * The commands the server answers, by name; contributed commands come after the built-in ones and so win
  * on a name clash.
  */
class CommandRegistry(externalCommandContribution: Option[ExternalCommandContribution]) {

  private val commands: Map[String, Command[_ <: Body, Result]] = {
    val all = CommandRegistry.internalCommands() ++ externalCommandContribution.toSeq.flatMap(_.commands())
    all.map(command => command.name -> command).toMap
  }

  def getAvailableCommand(name: String): Option[Command[Body, Result]] = {
    // The request's body is handed on as it came; a body of the wrong type fails in the command.
    commands.get(name).map(_.asInstanceOf[Command[Body, Result]])
  }
}

object CommandRegistry {

  def apply(externalCommandContribution: Option[ExternalCommandContribution]): CommandRegistry = new CommandRegistry(externalCommandContribution)

  private def internalCommands(): Seq[Command[_ <: Body, Result]] = Seq(
    new RunPreviewCommand(),
    new LoadModuleCommand(),
    new AvailableModulesCommand(),
    new DataFormatsDefinitionsCommand(),
    new InferWeaveTypesCommand(),
    new InferImplicitWeaveTypesCommand())
}
