package org.mule.weave.v2.agent.server

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.Result

/**
  * Commands that the program embedding the agent server adds to the built-in ones.
  */
trait ExternalCommandContribution {

  def commands(): Seq[Command[_ <: Body, Result]]
}
