package org.mule.weave.v2.module.core.xml.reader.memory

import org.mule.weave.v2.model.values.{NullValue, StringValue, Value}
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings
import org.mule.weave.v2.module.core.xml.values.XmlCDataValue

/**
 * The text of an element as its CHARACTERS and CDATA events arrive; it is CDATA when any part was.
 */
class StringNode(isCData: Boolean, text: String) {

  private val content = new StringBuilder(text)
  private var cdata = isCData

  def append(isCData: Boolean, text: String): Unit = {
    content.append(text)
    cdata = cdata || isCData
  }

  def unifiedContent: (String, Boolean) = (content.toString, cdata)

  /**
   * The text as a value: CDATA stays so (the writer writes it back as CDATA); plain text that
   * `nullValueOn` names (blank or empty) is null.
   */
  def convertToStringValue(settings: XmlReaderSettings): (Value[_], Boolean) = {
    val text = content.toString
    if (cdata) {
      (new XmlCDataValue(text), true)
    } else {
      val isNull = settings.nullValueOn match {
        case Some(XmlReaderSettings.BLANK_OPTION) => text.trim.isEmpty
        case Some(XmlReaderSettings.EMPTY_OPTION) => text.isEmpty
        case _ => false
      }
      (if (isNull) NullValue else StringValue(text), false)
    }
  }
}
