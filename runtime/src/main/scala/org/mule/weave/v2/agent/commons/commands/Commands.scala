package org.mule.weave.v2.agent.commons.commands

/**
 * Each value spells its own val name exactly, so the six strings are distinct.
 */
object Commands {

  val RunPreviewCommand = "RunPreviewCommand"

  val LoadModuleCommand = "LoadModuleCommand"

  val AvailableModulesCommand = "AvailableModulesCommand"

  val DefinedDataFormatsCommand = "DefinedDataFormatsCommand"

  val InferWeaveTypesCommand = "InferWeaveTypesCommand"

  val InferImplicitWeaveTypesCommand = "InferImplicitWeaveTypesCommand"
}
