/*
 * Supplies the XML reader: each read builds an in-memory reader over the same source and settings
 * and returns its result. The companion builds it from a source provider, or from a stream or file
 * plus a charset name resolved with Charset.forName.
 */
package org.mule.weave.v2.module.core.xml.reader

import java.io.{File, InputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.xml.XmlDataFormat
import org.mule.weave.v2.module.core.xml.reader.memory.InMemoryXmlReader
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}

/**
 * The XML reader the format hands out: it picks the reading strategy once the options are set.
 * Only the in-memory one is built, so `indexedReader` reads in memory too.
 */
class DelegatingXmlReader(override val sourceProvider: SourceProvider, override val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Xml"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

  /**
   * A new in-memory reader per read, given the settings unchanged, so indexedReader has no effect
   * here.
   */
  override protected def doRead(name: String): Value[_] = new InMemoryXmlReader(sourceProvider, settings).read(name)
}

object DelegatingXmlReader {

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(sourceProvider, settings)

  /**
   * An unknown or malformed charset name throws here, before any reading starts.
   */
  def apply(is: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(is, Charset.forName(encoding)), settings)

  def apply(file: File, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(file, Charset.forName(encoding)), settings)
}
