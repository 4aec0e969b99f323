/*
 * Adds an inlineCloseOn setting to a Settings stack. The option is registered with its default and
 * allowed values, stored when the settings layer writes it, and read back through
 * inlineCloseOnEmpty.
 */
package org.mule.weave.v2.module.core.xml.writer

import org.mule.weave.v2.module.option.ModuleOption
import org.mule.weave.v2.module.option.OptionalStringModuleOption
import org.mule.weave.v2.module.option.Settings

object ConfigurableInlineCloseTagWriter {
  val emptyOptionValue: String = "empty"
}

trait ConfigurableInlineCloseTagWriter extends Settings {

  import ConfigurableInlineCloseTagWriter._

  var inlineCloseOn: Option[String] = Some(emptyOptionValue)

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + OptionalStringModuleOption("inlineCloseOn", Some(emptyOptionValue), possibleValues = Set(emptyOptionValue, Settings.none_value), documentationUrl = "data-format/xml/inlineCloseOn.asciidoc")
  }

  def inlineCloseOnEmpty: Boolean = {
    // This is true only for Some("empty"); None, or any other string, gives false.
    inlineCloseOn.contains(emptyOptionValue)
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      // The cast relies on the option being registered as an OptionalStringModuleOption. Any other
      // setting name passes up the trait chain, so other mixed-in settings still receive their
      // values.
      case "inlineCloseOn" => inlineCloseOn = value.asInstanceOf[Option[String]]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}
