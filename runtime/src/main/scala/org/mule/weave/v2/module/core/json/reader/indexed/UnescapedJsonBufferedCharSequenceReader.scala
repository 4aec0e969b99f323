/*
 * Reads the body of a JSON string out of a BufferedCharSequence and turns backslash escapes into
 * the characters they denote as it goes. The position is an index into the raw, still-escaped
 * source. read moves it past the last source char it consumed, seek and reset set it directly, and
 * readAll unescapes the whole text in one pass.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.model.structure.StreamSourceBufferedCharSequenceReader

class UnescapedJsonBufferedCharSequenceReader(bcs: BufferedCharSequence) extends StreamSourceBufferedCharSequenceReader[UnescapedJsonBufferedCharSequenceReaderPosition] {

  /**
   * Index into the escaped source, not into the unescaped output.
   */
  private var _position: UnescapedJsonBufferedCharSequenceReaderPosition = UnescapedJsonBufferedCharSequenceReaderPosition(0)

  override def reset(): Unit = {
    //Do not invoke to string to get the length!
    seek(UnescapedJsonBufferedCharSequenceReaderPosition(0))
  }

  override def seek(position: UnescapedJsonBufferedCharSequenceReaderPosition): Unit = {
    _position = position
  }

  override def position(): UnescapedJsonBufferedCharSequenceReaderPosition = _position

  /**
   * Returns None when nothing could be read at the position, and in that case the position is left
   * where it was.
   */
  override def read(length: Int): Option[String] = {
    val unescapeChars = unescapeCharsUntilSize(_position.index, length, bcs)
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      _position = UnescapedJsonBufferedCharSequenceReaderPosition(unescapeChars.lastIndexRead + 1)
      Some(unescapeChars.unescaped)
    }
  }

  /**
   * length counts output characters. An escape of a backslash, u and four hex digits uses six
   * source chars but only one unit of length. Example: source a\n from offset 0 with length 2
   * appends a, then a newline, and returns lastIndexRead 2.
   */
  private def unescapeCharsUntilSize(offset: Int, length: Int, source: CharSequence): UnescapeChars = {
    var charsCounter = 0
    var index = offset
    val b = new StringBuilder
    while (charsCounter < length) {
      try {
        val charAt: Char = source.charAt(index)
        var nextIndex = index + 1
        if (charAt == '\\') {
          val controlChar: Char = source.charAt(nextIndex)
          nextIndex = nextIndex + 1
          controlChar match {
            case '\\' => b.append('\\')
            case '/' => b.append('/')
            case 'b' => b.append('\b')
            case 'f' => b.append('\f')
            case 'n' => b.append('\n')
            case 'r' => b.append('\r')
            case 't' => b.append('\t')
            case '"' => b.append('\"')
            case 'u' =>
              val hexChars = new Array[Char](4)
              var idx = 0
              while (idx < hexChars.length) {
                val unicodeChar = source.charAt(nextIndex)
                nextIndex += 1
                //READ CHARS
                hexChars(idx) = unicodeChar
                idx += 1
              }
              val codePoint = Integer.parseInt(new String(hexChars), 16)
              b.appendCodePoint(codePoint)
          }

        } else {
          b.append(charAt)
        }
        index = nextIndex
        charsCounter += 1
      } catch {
        // Any exception, including reading past the end of the source, ends the loop and returns
        // what was built so far.
        case _: Exception =>
          return UnescapeChars(index - 1, b.toString())
      }
    }
    UnescapeChars(index - 1, b.toString())
  }

  override def readAll(): String = {
    val unescapeChars = bcs.toString
    _position = UnescapedJsonBufferedCharSequenceReaderPosition(unescapeChars.length())
    unescapeCharsUntilSize(0, unescapeChars.length, unescapeChars).unescaped
  }

}

object UnescapedJsonBufferedCharSequenceReader {
  def apply(cs: BufferedCharSequence) = new UnescapedJsonBufferedCharSequenceReader(cs)
}
