/*
 * Command that loads a module by passing the body's identifier, loader and classpath to
 * WeaveRuntimeAgent.loadModule and returning its result unchanged.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.Command
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.LoadModule
import org.mule.weave.v2.agent.commons.dto.LoadModuleBody
import org.mule.weave.v2.agent.server.runtime.agent.WeaveRuntimeAgent

class LoadModuleCommand extends Command[LoadModuleBody, LoadModule] with InternalWeaveCommand {

  override def name: String = LoadModuleCommand.NAME

  override def execute(body: LoadModuleBody): LoadModule = {
    WeaveRuntimeAgent.loadModule(body.identifier, body.loader, body.classpath)
  }
}

object LoadModuleCommand {

  /**
   * Command name taken from the shared Commands constants.
   */
  val NAME = Commands.LoadModuleCommand

}
