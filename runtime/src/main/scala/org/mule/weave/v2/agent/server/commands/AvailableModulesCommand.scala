/*
 * Nullary command that reports the names of the module loaders found by the SPI-based provider.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.NullaryCommand
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.AvailableModules
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider

class AvailableModulesCommand extends NullaryCommand[AvailableModules] with InternalWeaveCommand {

  override def name = AvailableModulesCommand.NAME

  override def execute(): AvailableModules = {
    // flatMap keeps only loaders that have a name, so unnamed loaders add nothing to the array.
    val modules = SPIBasedModuleLoaderProvider.getModules().flatMap(loader => loader.name).toArray
    AvailableModules(modules)
  }
}

object AvailableModulesCommand {
  val NAME = Commands.AvailableModulesCommand
}
