/*
 * Command that runs a script preview through WeaveRuntimeAgent.execute, passing the body's inputs,
 * identifier, time limit, classpath and unsecured flag.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.PreviewResult
import org.mule.weave.v2.agent.commons.dto.RunPreviewBody
import org.mule.weave.v2.agent.server.runtime.agent.WeaveRuntimeAgent

class RunPreviewCommand extends Command[RunPreviewBody, PreviewResult] with InternalWeaveCommand {

  override def name: String = RunPreviewCommand.NAME

  override def execute(body: RunPreviewBody): PreviewResult = {
    // Null fields in the body are replaced, properties by an empty map and the output mime type by
    // None, so the agent never receives null for either.
    val runtimeProperties = if (body.runtimeProperties == null) Map.empty[String, String] else body.runtimeProperties
    val outputMimeType = if (body.outputMimeType == null) None else body.outputMimeType
    WeaveRuntimeAgent.execute(body.inputs, body.script, body.identifier, body.maxTime,
      body.classpath, runtimeProperties, outputMimeType, body.unsecured)
  }
}

object RunPreviewCommand {

  val NAME = Commands.RunPreviewCommand

}
