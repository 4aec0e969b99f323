package org.mule.weave.v2.module.core.json.reader.indexed

import java.io.OutputStream
import java.nio.charset.Charset

import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * A value that can be written over a OutputStream
 */
trait JsonStreamPointerValue extends JsonValue with LocationCapable {

  /**
   * Writes this value content over the given output stream
   *
   * @param os the stream in which the value is going to be written
   */
  def writeTo(os: OutputStream): Unit = sourceReader.copyBytesTo(getOffset(), getLength().toInt, os)

  /**
   * Fails with this value's location when the reader has no charset, rather than falling back to a
   * default.
   */
  def charset: Charset = sourceReader.charset().getOrElse(throw new WeaveRuntimeException("Source Reader doesn't have charset", location()))

  def getOffset(): Long

  /**
   * writeTo narrows this to Int, so streamed values must stay under Int.MaxValue bytes.
   */
  def getLength(): Long

  def sourceReader: SourceReader

}
