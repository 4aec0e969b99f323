package org.mule.weave.v2.module.option

import org.mule.weave.v2.core.exception.InvalidOptionValueException
import org.mule.weave.v2.model.types.{BooleanType, NumberType, StringType, Type}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

/**
 * The options of a reader or writer. Each settings trait adds its options in `loadSettingsOptions`
 * and takes their values in `writeSettingsValue`, calling `super` for the rest, so traits stack.
 */
trait Settings {

  private var definition: SettingsDefinition = _

  private val values = scala.collection.mutable.LinkedHashMap[String, Any]()

  /**
   * Each setting's value as last set, defaults included.
   */
  def settingsValues: Map[String, Any] = values.toMap

  def loadSettingsOptions(): Map[String, ModuleOption] = Map()

  /**
   * Remembers the format's shared definition and sets every option to its default value.
   */
  def initSettings(settingsDefinition: SettingsDefinition): Unit = {
    definition = settingsDefinition
    settingsDefinition.definition.values.foreach(option => set(option.name, option.toSettingValue(option.defaultValue, UnknownLocation)))
  }

  def settingsOptions(): SettingsDefinition = {
    if (definition == null) {
      definition = new SettingsDefinition(loadSettingsOptions())
    }
    definition
  }

  /**
   * Takes a value already converted by its option (`ModuleOption.toSettingValue`).
   */
  def set(settingName: String, value: Any): Unit = {
    values.put(settingName, value)
    writeSettingsValue(settingName, value)
  }

  protected def writeSettingsValue(settingName: String, value: Any): Unit = {}
}

object Settings {
  /**
   * The value that turns an optional setting off from a script (`skipNullOn: "none"`).
   */
  val none_value = "none"
}

/**
 * A format's options by name, built once per format from a fresh settings instance.
 */
class SettingsDefinition(val definition: Map[String, ModuleOption]) {

  def getOption(name: String): Option[ModuleOption] = definition.get(name)

  def optionNames(): Seq[String] = definition.keys.toSeq.sorted
}

/**
 * The description of one option, as the data-format listings show it. `description` is the
 * documentation resource's text when there is one, else the text given.
 */
trait ModuleOption {

  def name: String

  /**
   * The default as listings show it: null when the option is unset by default.
   */
  def defaultValue: Any

  def possibleValues: Set[_]

  def dataType: Type

  def descriptionText: String

  protected def documentationUrl: String

  def description: String = {
    val docs = if (documentationUrl.isEmpty) "" else DataFormat.docsFromResource(documentationUrl)
    if (docs.isEmpty) descriptionText else docs
  }

  /**
   * Options that loosen the sandbox (reading files, classes) need the root privilege to be set.
   */
  def isSecurityKind(): Boolean = false

  /**
   * Converts a value coming from a script or a host into the setting's own type, failing with
   * the allowed values when it is not one of them.
   */
  def toSettingValue(value: Any, location: Location): Any

  protected def checked[T](value: T, text: String, location: Location): T = {
    if (possibleValues.nonEmpty && !possibleValues.exists(_.toString == text)) {
      throw new InvalidOptionValueException(location, name, Some(possibleValues.map(_.toString).toSeq.sorted))
    }
    value
  }
}

object ModuleOption {
  implicit def toTuple(option: ModuleOption): (String, ModuleOption) = (option.name, option)
}

case class BooleanModuleOption(name: String, defaultValue: Boolean = false, descriptionText: String = "", documentationUrl: String = "", securityKind: Boolean = false) extends ModuleOption {
  override def isSecurityKind(): Boolean = securityKind

  override def possibleValues: Set[_] = Set(true, false)

  override def dataType: Type = BooleanType

  override def toSettingValue(value: Any, location: Location): Any = value match {
    case b: Boolean => b
    case s if s != null && (s.toString.trim.equalsIgnoreCase("true") || s.toString.trim.equalsIgnoreCase("false")) => s.toString.trim.toBoolean
    case _ => throw new InvalidOptionValueException(location, name, Some(Seq("true", "false")))
  }
}

case class StringModuleOption(name: String, defaultValue: String = null, possibleValues: Set[String] = Set(), descriptionText: String = "", documentationUrl: String = "") extends ModuleOption {
  override def dataType: Type = StringType

  override def toSettingValue(value: Any, location: Location): Any = {
    if (value == null) {
      null
    } else {
      val text = String.valueOf(value)
      checked(text, text, location)
    }
  }
}

/**
 * A string setting that may be unset: its value is an Option, and null clears it.
 */
case class OptionalStringModuleOption(name: String, defaultOption: Option[String] = None, possibleValues: Set[String] = Set(), descriptionText: String = "", documentationUrl: String = "") extends ModuleOption {
  override def defaultValue: Any = defaultOption.orNull

  override def dataType: Type = StringType

  override def toSettingValue(value: Any, location: Location): Any = value match {
    case null | None => None
    case Some(v) => checked(Some(String.valueOf(v)), String.valueOf(v), location)
    case v => checked(Some(String.valueOf(v)), String.valueOf(v), location)
  }
}

case class IntModuleOption(name: String, defaultValue: Int, descriptionText: String = "", documentationUrl: String = "") extends ModuleOption {
  override def possibleValues: Set[_] = Set()

  override def dataType: Type = NumberType

  override def toSettingValue(value: Any, location: Location): Any = {
    try {
      BigDecimal(String.valueOf(value).trim).toIntExact
    } catch {
      case _: Exception => throw new InvalidOptionValueException(location, name)
    }
  }
}
