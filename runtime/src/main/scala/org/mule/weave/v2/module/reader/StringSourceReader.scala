/*
 * Reads characters from an in-memory string through a mutable index that read advances and seek
 * sets, while the two range reads take substrings directly and leave the index where it is.
 * Positions are char indexes, not byte offsets.
 */
package org.mule.weave.v2.module.reader

class StringSourceReader(content: String) extends SourceReader {

  var index = 0

  override def inMemoryReader(): Boolean = true

  override def lookAheadAscii(): Char = {
    if (this.hastNext()) {
      content.charAt(index)
    } else {
      // Returned once the index has reached the end of the content, and read returns the same
      // value there.
      0xffff.toChar
    }
  }

  def hastNext(): Boolean = {
    content.length() > index
  }

  /**
   * The Long arguments are narrowed to Int and count chars, so position 3 with length 4 yields
   * content chars 3 to 6.
   */
  override def readEncodedString(position: Long, length: Long): String = {
    content.substring(position.toInt, position.toInt + length.toInt)
  }

  override def read(): Char = {
    if (this.hastNext()) {
      val result = content.charAt(index)
      index = index + 1
      result
    } else {
      0xffff.toChar
    }
  }

  override def readAsciiString(startPosition: Long, length: Long): String = {
    content.substring(startPosition.toInt, startPosition.toInt + length.toInt)
  }

  override def close(): Unit = {}

  override def isByteBased: Boolean = false

  override def position(): Long = index

  /**
   * Yields -1 before anything has been read.
   */
  override def previousPosition(): Long = position() - 1

  override def seek(position: Long): Unit = {
    index = position.toInt
  }
}

object StringSourceReader {

  def apply(content: String): StringSourceReader = new StringSourceReader(content)
}
