package org.mule.weave.v2.module.core.xml.reader

import javax.xml.stream.Location

import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.module.option.{BooleanModuleOption, IntModuleOption, ModuleOption, OptionalStringModuleOption, Settings, StringModuleOption}
import org.mule.weave.v2.parser.location.IndexedLocation

class XmlReaderSettings extends Settings {

  import XmlReaderSettings._

  /**
   * Which empty elements read as null instead of "": `blank` (whitespace only) or `empty`.
   */
  var nullValueOn: Option[String] = Some(BLANK_OPTION)

  var optimizeFor: String = SPEED_OPTION

  /**
   * Off by default: external entities let a document read files and URLs.
   */
  var externalEntities: Boolean = false

  var supportDtd: Boolean = true

  var maxEntityCount: Int = 1

  var maxAttributeSize: Int = -1

  /**
   * Whether the input is indexed instead of read into memory; only the in-memory reader is built.
   */
  var indexedReader: Boolean = false

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      OptionalStringModuleOption("nullValueOn", Some(BLANK_OPTION), Set(BLANK_OPTION, EMPTY_OPTION, Settings.none_value), descriptionText = "Which elements without content read as null: `blank` (whitespace only), `empty` or `none`.") +
      StringModuleOption("optimizeFor", SPEED_OPTION, Set(SPEED_OPTION, MEMORY_OPTION), descriptionText = "Whether the parser favours speed or memory.") +
      BooleanModuleOption("externalEntities", defaultValue = false, descriptionText = "Whether external entities (files, URLs) are resolved.", securityKind = true) +
      BooleanModuleOption("supportDtd", defaultValue = true, descriptionText = "Whether DTDs are processed.") +
      IntModuleOption("maxEntityCount", 1, descriptionText = "How many entity expansions a document may have.") +
      IntModuleOption("maxAttributeSize", -1, descriptionText = "The longest attribute value accepted; -1 for the parser's own limit.") +
      BooleanModuleOption("indexedReader", defaultValue = false, descriptionText = "Whether the input is indexed instead of read into memory.")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "nullValueOn" => nullValueOn = value.asInstanceOf[Option[String]]
      case "optimizeFor" => optimizeFor = value.asInstanceOf[String]
      case "externalEntities" => externalEntities = value.asInstanceOf[Boolean]
      case "supportDtd" => supportDtd = value.asInstanceOf[Boolean]
      case "maxEntityCount" => maxEntityCount = value.asInstanceOf[Int]
      case "maxAttributeSize" => maxAttributeSize = value.asInstanceOf[Int]
      case "indexedReader" => indexedReader = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

object XmlReaderSettings {
  val BLANK_OPTION = "blank"
  val EMPTY_OPTION = "empty"
  val SPEED_OPTION = "speed"
  val MEMORY_OPTION = "memory"
}

/**
 * Where a StAX reader stopped, as line and column of the input.
 */
class XmlLocation(location: Location) extends IndexedLocation {
  override def index: Long = location.getCharacterOffset

  override def locationString(): String = s"[line: ${location.getLineNumber}, column: ${location.getColumnNumber}]"
}

/**
 * The names the readers give to `xsi:nil` and `xsi:type`.
 */
class BaseXmlParserHelper {

  val _xmlSchemaNameSpace = "http://www.w3.org/2001/XMLSchema-instance"

  val _nilAttributeName = "nil"

  def isXsiType(name: QualifiedName): Boolean = name.name == "type" && name.namespace.exists(_.uri == _xmlSchemaNameSpace)

  /**
   * `xsi:type="ns0:Person"` names a type by prefix; None when the value has none.
   */
  def parseXsiTypePrefix(value: String): Option[String] = {
    val colon = value.indexOf(':')
    if (colon > 0) Some(value.substring(0, colon)) else None
  }
}
