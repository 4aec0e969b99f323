/*
 * A plain holder implementing the Mule runtime DataFormat interface. Each getter returns the
 * constructor argument it mirrors: the default and supported MIME types, the reader and writer
 * option sets, and the binary flag.
 */
package org.mule.weave.v2.el.capabilities

import java.util

import org.mule.runtime.api.el.DataFormat
import org.mule.runtime.api.el.DataFormatConfigOption

import scala.collection.JavaConverters._

/**
 * The sets are stored and returned as the same instances, so a caller's later changes to them show
 * through the getters.
 */
class WeaveDataFormat(defaultMimeType: String,
                      supportedMimeTypes: util.Set[String],
                      readerOptions: util.Set[DataFormatConfigOption],
                      writerOptions: util.Set[DataFormatConfigOption],
                      binaryFormat: Boolean) extends DataFormat {
  override def getDefaultMimeType(): String = defaultMimeType

  override def getSupportedMimeTypes(): util.Set[String] = supportedMimeTypes

  override def getReaderOptions(): util.Set[DataFormatConfigOption] = readerOptions

  override def getWriterOptions(): util.Set[DataFormatConfigOption] = writerOptions

  override def isBinaryFormat(): Boolean = binaryFormat

}
