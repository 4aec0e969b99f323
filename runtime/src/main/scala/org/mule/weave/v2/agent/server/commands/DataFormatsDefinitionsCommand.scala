/*
 * Nullary command that lists the data formats known to DataFormatManager, turning each module into
 * a descriptor with DataFormatResponseParser and returning them as an array in the order the
 * manager gives.
 */
package org.mule.weave.v2.agent.server.commands

import org.mule.weave.v2.agent.api.commands.NullaryCommand
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto.DataFormatsDefinitions
import org.mule.weave.v2.agent.commons.dto.WeaveDataFormatDescriptor
import org.mule.weave.v2.agent.server.runtime.agent.DataFormatResponseParser
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormatManager

class DataFormatsDefinitionsCommand extends NullaryCommand[DataFormatsDefinitions] with InternalWeaveCommand {
  override def name: String = DataFormatsDefinitionsCommand.NAME

  override def execute(): DataFormatsDefinitions = {
    // A new EvaluationContext is built on every call, so no format list is kept between
    // executions.
    val modulesSeq = DataFormatManager.modules(EvaluationContext())
    val descriptors: Array[WeaveDataFormatDescriptor] = modulesSeq.map(module => DataFormatResponseParser.parse(module)).toArray
    DataFormatsDefinitions(descriptors)
  }
}

object DataFormatsDefinitionsCommand {
  val NAME = Commands.DefinedDataFormatsCommand
}
