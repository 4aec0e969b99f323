package org.mule.weave.v2.module.reader

import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings}

/**
 * The `deferred` option: whether the host may consume the output while it is still being written.
 */
trait ConfigurableDeferred extends Settings {

  var deferred: Boolean = false

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + BooleanModuleOption("deferred", defaultValue = false, descriptionText = "Whether the output is handed to the host while it is written.")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "deferred" => deferred = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}
