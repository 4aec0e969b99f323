/*
 * Reads XML-unescaped text from a buffered character sequence. The reader keeps one mutable
 * position, and that position indexes the raw sequence, not the unescaped output. Both read and
 * readAll go through XmlEscapeUtils.unescapeCharsUntilSize, and seek and reset simply replace the
 * position.
 */
package org.mule.weave.v2.module.core.xml.utils

import org.mule.weave.v2.model.structure.{BufferedCharSequence, StreamSourceBufferedCharSequenceReader}

class UnescapedXmlBufferedCharSequenceReader(bcs: BufferedCharSequence) extends StreamSourceBufferedCharSequenceReader[UnescapedXmlBufferedCharSequenceReaderPosition] {

  private var _position: UnescapedXmlBufferedCharSequenceReaderPosition = UnescapedXmlBufferedCharSequenceReaderPosition(0)

  override def reset(): Unit =
    seek(UnescapedXmlBufferedCharSequenceReaderPosition(0))

  override def seek(position: UnescapedXmlBufferedCharSequenceReaderPosition): Unit =
    _position = position

  override def position(): UnescapedXmlBufferedCharSequenceReaderPosition = _position

  override def read(length: Int): Option[String] = {
    val unescapeChars = XmlEscapeUtils.unescapeCharsUntilSize(_position.index, length, bcs)
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      // The next read resumes one past the last raw index consumed; an empty result leaves the
      // position unchanged.
      _position = UnescapedXmlBufferedCharSequenceReaderPosition(unescapeChars.lastIndexRead + 1)
      Some(unescapeChars.unescaped)
    }
  }

  /**
   * Ignores the current position, unescapes the whole sequence from index 0, and leaves the
   * position at the raw end.
   */
  override def readAll(): String = {
    val source: String = bcs.toString
    _position = UnescapedXmlBufferedCharSequenceReaderPosition(source.length)
    XmlEscapeUtils.unescapeCharsUntilSize(0, source.length(), source).unescaped
  }
}

object UnescapedXmlBufferedCharSequenceReader {
  def apply(cs: BufferedCharSequence): UnescapedXmlBufferedCharSequenceReader = {
    new UnescapedXmlBufferedCharSequenceReader(cs)
  }
}
