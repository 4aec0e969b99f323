/*
 * Handles one internal agent command by passing the request body's inputs to the shared runtime
 * agent for implicit type inference and returning its answer unchanged; the companion object takes
 * the command's name from the shared command constants.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.{InferImplicitWeaveTypes, InferImplicitWeaveTypesBody}
import org.mule.weave.v2.agent.server.runtime.agent.WeaveRuntimeAgent

class InferImplicitWeaveTypesCommand extends Command[InferImplicitWeaveTypesBody, InferImplicitWeaveTypes] with InternalWeaveCommand {
  override def name: String = InferImplicitWeaveTypesCommand.NAME

  override def execute(body: InferImplicitWeaveTypesBody): InferImplicitWeaveTypes = {
    // Only the inputs field is read from the body.
    WeaveRuntimeAgent.inferImplicitWeaveTypes(body.inputs)
  }
}

object InferImplicitWeaveTypesCommand {
  /**
   * The name method returns this value, so the command name is defined once, in the shared
   * Commands table.
   */
  val NAME = Commands.InferImplicitWeaveTypesCommand
}
