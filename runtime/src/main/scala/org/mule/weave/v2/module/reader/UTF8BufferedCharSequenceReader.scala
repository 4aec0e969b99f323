/*
 * Reads a window of a UTF-8 stream source, bytesLength bytes starting at bytesOffset, as strings
 * in chunks. It keeps its own byte position in a case class, refreshed from the shared source
 * reader after each successful read. seek moves the shared reader and this position together, and
 * reset does the same back to the window start.
 */
package org.mule.weave.v2.module.reader

import org.mule.weave.v2.model.structure.{StreamSourceBufferedCharSequencePosition, StreamSourceBufferedCharSequenceReader}

class UTF8BufferedCharSequenceReader(val reader: UTF8StreamSourceReader, val bytesOffset: Long, val bytesLength: Long) extends StreamSourceBufferedCharSequenceReader[UTF8BufferedCharSequenceReaderPosition] {

  private var _position = new UTF8BufferedCharSequenceReaderPosition(bytesOffset)

  private def hasRemaining: Boolean = remaining() > 0

  /**
   * Bytes left in the window: offset 10, length 20 and position 25 leave 5.
   */
  private def remaining(): Long = {
    bytesOffset + bytesLength - _position.offset
  }

  override def read(length: Int): Option[String] = {
    if (!hasRemaining) {
      None
    } else {
      // Passes the saved offset, the bytes left in the window and the requested length to the
      // shared reader.
      val encodedString = reader.readEncodedCharsUntilSize(_position.offset, remaining(), length)
      // An empty result ends reading without moving the saved position.
      if (encodedString.isEmpty) {
        None
      } else {
        this._position = UTF8BufferedCharSequenceReaderPosition(reader.position())
        Some(encodedString)
      }
    }
  }

  override def reset(): Unit = {
    this.seek(UTF8BufferedCharSequenceReaderPosition(bytesOffset))
  }

  override def seek(position: UTF8BufferedCharSequenceReaderPosition): Unit = {
    this.reader.seek(position.offset)
    this._position = position
  }

  def position(): UTF8BufferedCharSequenceReaderPosition = _position

  override def readAll(): String = {
    // Reads the whole window regardless of the current position, then records where the shared
    // reader stopped.
    val result = reader.readEncodedString(bytesOffset, bytesLength)
    this._position = UTF8BufferedCharSequenceReaderPosition(reader.position())
    result
  }
}

object UTF8BufferedCharSequenceReader {

  def apply(reader: UTF8StreamSourceReader, bytesOffset: Long, bytesLength: Long): UTF8BufferedCharSequenceReader = {
    new UTF8BufferedCharSequenceReader(reader, bytesOffset, bytesLength)
  }
}

case class UTF8BufferedCharSequenceReaderPosition(offset: Long) extends StreamSourceBufferedCharSequencePosition
