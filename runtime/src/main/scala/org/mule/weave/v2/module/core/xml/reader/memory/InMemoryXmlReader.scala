package org.mule.weave.v2.module.core.xml.reader.memory

import com.ctc.wstx.exc.{WstxIOException, WstxLazyException}
import com.ctc.wstx.stax.WstxInputFactory
import java.io.{BufferedInputStream, File, InputStream}
import java.nio.charset.Charset

import javax.xml.stream.{XMLStreamException, XMLStreamReader}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.KeyValue.MaterializedKeyValue
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.xml.XmlDataFormat
import org.mule.weave.v2.module.core.xml.exception.XmlParsingException
import org.mule.weave.v2.module.core.xml.reader.{DelegatingXmlReader, XmlReaderSettings}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer

class InMemoryXmlReader(override val sourceProvider: SourceProvider, override val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Xml"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

  override protected def doRead(name: String): Value[_] = {
    val factory: WstxInputFactory = InMemoryXmlParserHelper.createFactory(settings)
    // reset is called on this stream when the reader is rebuilt, so it is buffered and marked at
    // its start to make it rewindable.
    val is: InputStream = new BufferedInputStream(this.sourceProvider.asInputStream)
    is.mark(Int.MaxValue)
    try {
      val streamReader = createReader(factory, is)
      InMemoryXmlParserHelper.parseValue(streamReader, settings)
    } catch {
      // WstxLazyException is not an XMLStreamException, so it needs its own case; it is reported
      // without a location.
      case lazyException: WstxLazyException =>
        throw new XmlParsingException(lazyException.getMessage, UnknownLocation)
      case parsingException: XMLStreamException =>
        throw InMemoryXmlParserHelper.toWeaveException(parsingException)
    } finally {
      // The stream is closed whether parsing succeeds or throws.
      is.close()
    }
  }

  def createReader(factory: WstxInputFactory, is: InputStream): XMLStreamReader = {
    var reader: XMLStreamReader = null
    try {
      //If there is a problem with the encoding resolution an exception is thrown, let try creating the reader without the encoding
      reader = factory.createXMLStreamReader(is, sourceProvider.charset.toString)

      // Only runs when the setting is on and the document's XML declaration names an encoding (the
      // scheme is null otherwise).
      if (ctx.serviceManager.settingsService.xmlReader.honourXmlDeclarationEncoding && reader.getCharacterEncodingScheme != null) {
        val characterEncodingScheme: String = reader.getCharacterEncodingScheme
        val encoding: String = reader.getEncoding
        // Current encoding doesn't match encoding scheme
        if (characterEncodingScheme != encoding) {
          // This means we need to change reader encoding
          // First we reset and discard the buffer
          is.reset()
          // Builds a new reader over the rewound stream, using the encoding named in the XML
          // declaration.
          reader = factory.createXMLStreamReader(is, reader.getCharacterEncodingScheme)
        }
      }
    } catch {
      // When honouring the declaration, a failure with the given charset is retried from the start
      // with no charset, leaving detection to Woodstox; otherwise the error propagates.
      case e: WstxIOException =>
        if (ctx.serviceManager.settingsService.xmlReader.honourXmlDeclarationEncoding) {
          is.reset()
          reader = factory.createXMLStreamReader(is)
        } else {
          throw e
        }
    }
    reader
  }
}

object InMemoryXmlReader {

  /**
   * Every factory method builds a DelegatingXmlReader, not this class directly.
   */
  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(sourceProvider, settings)

  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(content), settings)

  def apply(file: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(file, Charset.forName(encoding)), settings)

  /**
   * Charset.forName throws for an unknown or unsupported encoding name.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(file, Charset.forName(encoding)), settings)

}

/**
 * Represents a XML Node. It will include the node key and all the children to that node, which
 * can be either other nodes (possibly with different keys) or values.
 */
case class XmlNode(key: MaterializedKeyValue = null,
                   children: ArrayBuffer[KeyValuePair] = ArrayBuffer[KeyValuePair](),
                   isNull: Boolean = false,
                   var stringNode: StringNode = null)
