/*
 * Describes XML as a data format: it names the format, gives the default and accepted MIME types
 * and the file extension, and builds the reader and writer. A reader wraps the given source in a
 * DelegatingXmlReader together with reader settings. A writer is returned as a DeferredWriter that
 * holds the target and writer settings until output is actually produced.
 */
package org.mule.weave.v2.module.core.xml

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.xml.reader.DelegatingXmlReader
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings
import org.mule.weave.v2.module.core.xml.writer.XmlWriter
import org.mule.weave.v2.module.core.xml.writer.XmlWriterSettings
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.DeferredWriter
import org.mule.weave.v2.module.writer.TargetProvider
import org.mule.weave.v2.parser.module.MimeType

/**
  * Creates a new Dataformat for XML
  */
class XmlDataFormat extends DataFormat[XmlReaderSettings, XmlWriterSettings] {

  override def label(): String = "XML"

  override def name(): String = "xml"

  override def writer(target: Option[Any], outputMimeType: MimeType = defaultMimeType)(implicit ctx: EvaluationContext): DeferredWriter[XmlWriterSettings] = {
    // XmlWriter.apply is passed as a factory rather than called here, so DeferredWriter decides
    // when the XmlWriter is built; writer settings are created anew on each call.
    DeferredWriter(XmlWriter.apply, TargetProvider(target), createWriterSettings())
  }

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): DelegatingXmlReader = {
    DelegatingXmlReader(source, createReaderSettings())
  }

  override val defaultMimeType: MimeType = new MimeType("application", "xml")

  /**
   * The "*+xml" pattern also accepts structured-syntax types whose subtype ends in +xml, such as
   * application/atom+xml.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(new MimeType("*", "xml"), new MimeType("*", "*+xml"))

  /**
    * Which are the extensions supported by this format
    */
  override def fileExtensions: Seq[String] = Seq(".xml")

  override def readerSettings(): XmlReaderSettings = new XmlReaderSettings

  /**
   * Writer settings get this format instance, unlike reader settings, which are built without it.
   */
  override def writerSettings(): XmlWriterSettings = new XmlWriterSettings(this)
}

/**
 * Shared instance, so callers need not create their own XmlDataFormat.
 */
object DefaultXmlDataFormat extends XmlDataFormat
