package org.mule.weave.v2.module.core.xml.reader.indexed

import org.mule.weave.v2.core.util.CharSequenceUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.model.values.CharSequenceValue
import org.mule.weave.v2.model.values.NullValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings.BLANK_OPTION
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings.EMPTY_OPTION
import org.mule.weave.v2.module.core.xml.utils.XmlEscapeUtils
import org.mule.weave.v2.module.core.xml.writer.XmlTypes
import org.mule.weave.v2.parser.location.{ LocationCapable, Location }

/**
 * Value representing a Simple element which is just scalar text such as <a>Hello World!</a>,
 * with or without attributes.
 *
 * @param retriever  - The token's text value retriever
 * @param tokenIndex - The index of the token whose text is read
 * @param settings   - The xml reader settings
 * @param loc        - The location capable of this element
 */
class XmlSimpleValue(retriever: TokenValueRetriever, tokenIndex: Long, settings: XmlReaderSettings, loc: LocationCapable) extends DelegateValue {

  /**
   * Stays null until first use; after that the same delegate is reused, so the token text is read
   * and converted only once.
   */
  private var delegate: Value[_] = _

  override def value(implicit ctx: EvaluationContext): Value[Any] = {
    if (delegate == null) {
      delegate = createDelegate()
    }
    delegate
  }

  override def location(): Location = loc.location()

  override def materialize(implicit ctx: EvaluationContext): Value[_] = {
    // Only a delegate built here is materialized. If value already built it, it is not
    // materialized again. The wrapper, not the delegate, is returned.
    if (delegate == null) {
      this.delegate = createDelegate()
      this.delegate.materialize
    }
    this
  }

  private def createDelegate()(implicit ctx: EvaluationContext): Value[_] = {
    val (text, isCdata) = retriever.readText(tokenIndex)
    settings.nullValueOn match {
      case Some(option) =>
        // The blank option nulls whitespace-only text as well as empty text. The empty option
        // nulls only zero-length text.
        if (BLANK_OPTION == option && CharSequenceUtils.isBlank(text)) {
          NullValue
        } else if (EMPTY_OPTION == option && CharSequenceUtils.isEmpty(text)) {
          NullValue
        } else {
          toXmlString(text, isCdata)
        }
      case None => toXmlString(text, isCdata)
    }
  }

  def isBlank()(implicit ctx: EvaluationContext): Boolean = {
    // Reads the token text again on every call and ignores nullValueOn.
    val text = retriever.readText(tokenIndex)._1
    CharSequenceUtils.isBlank(text)
  }

  private def toXmlString(text: CharSequence, isCdata: Boolean) = {
    // CDATA text is kept as read and tagged with the cdata schema. Other text has its XML escapes
    // undone, so "&amp;" becomes "&".
    if (isCdata) {
      new XmlString(text, XmlTypes.cdataSchema)
    } else {
      new XmlString(XmlEscapeUtils.unescapeXml(text))
    }
  }
}

object XmlSimpleValue {
  def apply(retriever: TokenValueRetriever, tokenIndex: Long, settings: XmlReaderSettings, loc: LocationCapable = UnknownLocationCapable): XmlSimpleValue = new XmlSimpleValue(retriever, tokenIndex, settings, loc)
}

/**
 * CharSequenceValue which has Xml Schema attached to it.
 *
 * @param value       - the actual value of the result xml string
 * @param maybeSchema - an optional schema which represents the xml schema type, such as cdata
 */
class XmlString(value: CharSequence, maybeSchema: Option[Schema] = None) extends CharSequenceValue with EmptyLocationCapable {

  /**
   * Plain text elements get None. Only CDATA values carry a schema.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema

  override def evaluate(implicit ctx: EvaluationContext): CharSequence = {
    value
  }
}
