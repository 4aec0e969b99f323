package org.mule.weave.v2.agent.server.runtime.agent

import org.mule.weave.v2.agent.commons.dto.WeaveDataFormatDescriptor
import org.mule.weave.v2.agent.commons.dto.WeaveDataFormatProperty
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.ModuleOption

/**
  * Describes a data format for the agent's clients: its mime type, name and options.
  */
object DataFormatResponseParser {

  def parse(module: DataFormat[_, _]): WeaveDataFormatDescriptor = {
    WeaveDataFormatDescriptor(
      module.defaultMimeType.toString,
      module.name(),
      properties(module.writerOptions()),
      properties(module.readerOptions()))
  }

  // Sorted by name, so that clients list options in a stable order.
  private def properties(options: Map[String, ModuleOption]): Array[WeaveDataFormatProperty] = {
    options.values.toArray.sortBy(_.name).map(option =>
      WeaveDataFormatProperty(option.name, option.description, option.dataType.name, option.possibleValues.map(String.valueOf).toArray.sorted))
  }
}
