/*
 * Command that infers weave types for a request's inputs and optional output through
 * WeaveRuntimeAgent, returning the input entries together with the output's type string.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.InferWeaveTypesBody
import org.mule.weave.v2.agent.commons.dto.InferWeaveTypesResult
import org.mule.weave.v2.agent.commons.dto.WeaveTypeEntry
import org.mule.weave.v2.agent.server.runtime.agent.WeaveRuntimeAgent

class InferWeaveTypesCommand extends Command[InferWeaveTypesBody, InferWeaveTypesResult] with InternalWeaveCommand {

  override def name: String = InferWeaveTypesCommand.NAME

  override def execute(body: InferWeaveTypesBody): InferWeaveTypesResult = {

    // Empty inputs skip the agent call and yield an empty array.
    val inputTypes: Array[WeaveTypeEntry] = if (body.inputs.nonEmpty) {
      WeaveRuntimeAgent.inferWeaveTypes(body.inputs)
    } else {
      Array.empty
    }

    // The output is inferred alone as a one-element array and only the first entry's wtypeString
    // is kept; with no output the result's output type is None.
    val outputType = body.output.map { outputElement =>
      WeaveRuntimeAgent.inferWeaveTypes(Array(outputElement)).head.wtypeString
    }

    InferWeaveTypesResult(inputTypes, outputType)
  }

}

object InferWeaveTypesCommand {

  val NAME = Commands.InferWeaveTypesCommand

}
