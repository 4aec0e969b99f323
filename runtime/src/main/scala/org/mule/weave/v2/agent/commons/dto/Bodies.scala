package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.Body

/**
  * A named piece of content: a script input, a sample or an output. The Array field makes equality compare
  * array identity, not contents.
  */
@SerialVersionUID(1000L)
case class FileElement(name: String, content: Array[Byte], mimeType: String)

/**
  * Runs `script` (named `identifier`) on the `inputs`; `maxTime` in milliseconds; `outputMimeType` overrides the
  * script's output directive; `classpath` adds modules and classes the script uses; `unsecured` grants the
  * script every privilege.
  */
@SerialVersionUID(1000L)
case class RunPreviewBody(inputs: Array[FileElement],
                          script: String,
                          identifier: String,
                          maxTime: Long,
                          classpath: Array[String],
                          runtimeProperties: Map[String, String],
                          outputMimeType: Option[String],
                          unsecured: Boolean) extends Body

/**
  * The module named `identifier` (`a::b::C`), from the module loader named `loader` (the class path when None).
  */
@SerialVersionUID(1000L)
case class LoadModuleBody(identifier: String, loader: Option[String], classpath: Array[String]) extends Body

@SerialVersionUID(1000L)
case class InferWeaveTypesBody(inputs: Array[FileElement], output: Option[FileElement]) extends Body
