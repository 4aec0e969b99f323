/*
 * Shared helpers for in-memory XML readers built on Woodstox: they build a tuned input factory,
 * turn the current element's attributes into a Weave attributes value, pull DTD declaration
 * details, and map StAX errors to Weave parsing exceptions. The attribute and DTD helpers only
 * read the reader's current state, so the caller must already have advanced it to the matching
 * start element or DTD event.
 */
package org.mule.weave.v2.module.core.xml.reader.memory

import com.ctc.wstx.exc.WstxEOFException
import com.ctc.wstx.sr.ValidatingStreamReader
import com.ctc.wstx.stax.WstxInputFactory
import org.mule.weave.v2.model.structure.{NameSeq, NameValuePair, Namespace, QualifiedName}
import org.mule.weave.v2.model.values.{AttributesValue, NameValue, StringValue}
import org.mule.weave.v2.module.core.xml.exception.XmlParsingException
import org.mule.weave.v2.module.core.xml.reader._
import org.mule.weave.v2.module.core.xml.values.{XmlCDataValue, XmlQNameRefValue}
import org.mule.weave.v2.parser.location.UnknownLocation

import javax.xml.stream.{XMLStreamException, XMLStreamReader}
import scala.collection.mutable.ListBuffer

abstract class BaseInMemoryXmlParser extends BaseXmlParserHelper {

  /**
   * An unrecognised optimizeFor value falls back to speed tuning. A maxAttributeSize of -1 skips
   * the call, so the factory's own attribute size limit stays in force.
   */
  def createFactory(settings: XmlReaderSettings): WstxInputFactory = {
    val factory = new WstxInputFactory()
    settings.optimizeFor match {
      case XmlReaderSettings.SPEED_OPTION  => factory.configureForSpeed()
      case XmlReaderSettings.MEMORY_OPTION => factory.configureForLowMemUsage()
      case _                               => factory.configureForSpeed() // speed by default
    }
    val config: com.ctc.wstx.api.ReaderConfig = factory.getConfig
    config.doSupportExternalEntities(settings.externalEntities)
    config.setMaxEntityCount(settings.maxEntityCount)
    config.doSupportDTDs(settings.supportDtd)
    if (settings.maxAttributeSize != -1) {
      config.setMaxAttributeSize(settings.maxAttributeSize)
    }
    factory
  }

  def toStringValue(isCData: Boolean, content: String): StringValue = {
    if (isCData) {
      new XmlCDataValue(content)
    } else {
      StringValue(content)
    }
  }

  def readAttributes(reader: XMLStreamReader): Option[AttributesValue] = {
    if (reader.getAttributeCount > 0) {
      val attrs = new ListBuffer[NameValuePair]
      // Attribute positions run from 0 up to getAttributeCount minus one.
      for (attr <- 0 until reader.getAttributeCount) {
        val namespaceUri = reader.getAttributeNamespace(attr)
        val localName = reader.getAttributeLocalName(attr)
        // A null or empty namespace URI both count as no namespace, so the qualified name gets
        // None.
        val attrNs = if (namespaceUri != null && !namespaceUri.isEmpty) {
          Some(Namespace(reader.getAttributePrefix(attr), namespaceUri))
        } else {
          None
        }

        // The nil attribute in the XML Schema instance namespace is dropped from the result. An
        // element whose only attribute is this one still yields Some with an empty sequence, not
        // None.
        if (!(_nilAttributeName.equals(localName) && _xmlSchemaNameSpace.equals(namespaceUri))) {
          val attributeQName = QualifiedName(localName, attrNs)
          val attributeStrValue = reader.getAttributeValue(attr)
          // When parseXsiTypePrefix finds a prefix, the xsi:type value is kept as a QName
          // reference carrying that prefix and its URI from the reader's namespace context. An
          // unbound prefix, or no prefix, leaves a plain string.
          if (isXsiType(attributeQName)) {
            val maybePrefix = parseXsiTypePrefix(attributeStrValue)
            if (maybePrefix.isDefined) {
              val prefix = maybePrefix.get
              val uri = reader.getNamespaceContext.getNamespaceURI(prefix)
              if (uri != null) {
                val attributeValue: StringValue = XmlQNameRefValue(attributeStrValue, prefix, uri)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue)
              } else {
                val attributeValue: StringValue = StringValue(attributeStrValue)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue)
              }
            } else {
              val attributeValue: StringValue = StringValue(attributeStrValue)
              attrs += NameValuePair(NameValue(attributeQName), attributeValue)
            }
          } else {
            val attributeValue: StringValue = StringValue(attributeStrValue)
            attrs += NameValuePair(NameValue(attributeQName), attributeValue)
          }
        }
      }
      Some(AttributesValue(NameSeq(attrs)))
    } else {
      None
    }
  }

  def readDTDInfo(reader: XMLStreamReader): Option[XmlDTDInfo] = {
    reader match {
      case validatingReader: ValidatingStreamReader => {
        // The DTD info can be null when the input declares no DTD, which gives None. Only the ids
        // and the internal subset are wrapped as optional.
        Option(validatingReader.getDTDInfo).map { info =>
          val rootName = info.getDTDRootName
          val systemId = Option(info.getDTDSystemId)
          val publicId = Option(info.getDTDPublicId)
          val internalSubset = Option(info.getDTDInternalSubset)
          XmlDTDInfo(rootName, systemId, publicId, internalSubset)
        }
      }
      // Readers of any other type never report DTD details.
      case _ => None
    }
  }

  def toWeaveException(pe: XMLStreamException): XmlParsingException = {
    // Without a StAX location the error is reported at UnknownLocation.
    if (pe.getLocation == null) {
      new XmlParsingException(pe.getMessage, UnknownLocation)
    } else {
      val location: XmlLocation = new XmlLocation(pe.getLocation)
      val message = pe match {
        // End of input at index -1 means nothing was read, so the error says the input is empty
        // instead of repeating the parser's message.
        case e: WstxEOFException if location.index == -1 => "Unable to parse empty input"
        case _ => pe.getMessage
      }
      new XmlParsingException(message, location)
    }
  }
}
