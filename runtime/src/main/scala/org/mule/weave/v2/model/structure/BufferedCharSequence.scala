package org.mule.weave.v2.model.structure

/**
 * Text that may not be all in memory (a reader's string value): it is read in chunks, and only
 * turned into one String when asked.
 */
trait BufferedCharSequence extends CharSequence {

  /**
   * Compares the length with len without reading further than needed: negative, zero or positive.
   */
  def lengthCompare(len: Int): Int

  /**
   * The text chunk by chunk.
   */
  def iterator(): Iterator[String]

  def foreach(f: String => Unit): Unit = iterator().foreach(f)

  def trim: BufferedCharSequence

  override def subSequence(beginIndex: Int, endIndex: Int): BufferedCharSequence

  def inMemory: Boolean = true
}

/**
 * Where a BufferedCharSequenceReader is, so it can come back there.
 */
trait BufferedCharSequenceReaderPosition

/**
 * The source of a ReaderBasedBufferedCharSequence: reads the text in chunks from its start.
 */
trait BufferedCharSequenceReader[T <: BufferedCharSequenceReaderPosition] {

  /**
   * Back to the start of the text.
   */
  def reset(): Unit

  /**
   * The next chunk; None at the end.
   */
  def readChunk(): Option[String]

  /**
   * The whole text, from the start.
   */
  def readAll(): String

  def position(): T

  def seek(position: T): Unit
}

/**
 * A window of another sequence, read through it: `length` characters from `offset`.
 */
class BufferedCharSequenceSubSequence(parent: BufferedCharSequence, offset: Int, override val length: Int) extends BufferedCharSequence {

  override def charAt(index: Int): Char = {
    if (index < 0 || index >= length) throw new IndexOutOfBoundsException(s"Index out of range: $index")
    parent.charAt(offset + index)
  }

  override def lengthCompare(len: Int): Int = Integer.compare(length, len)

  override def iterator(): Iterator[String] = if (length == 0) Iterator.empty else Iterator.single(toString)

  override def trim: BufferedCharSequence = InMemoryBufferedCharSequence(toString.trim)

  override def subSequence(beginIndex: Int, endIndex: Int): BufferedCharSequence = {
    if (beginIndex < 0 || endIndex > length || beginIndex > endIndex) {
      throw new IndexOutOfBoundsException(s"start: $beginIndex, end: $endIndex, length: $length")
    }
    BufferedCharSequenceSubSequence(parent, offset + beginIndex, endIndex - beginIndex)
  }

  override def inMemory: Boolean = parent.inMemory

  override def toString: String = {
    val builder = new java.lang.StringBuilder(length)
    var i = 0
    while (i < length) {
      builder.append(parent.charAt(offset + i))
      i += 1
    }
    builder.toString
  }
}

object BufferedCharSequenceSubSequence {
  def apply(parent: BufferedCharSequence, offset: Int, length: Int): BufferedCharSequenceSubSequence = new BufferedCharSequenceSubSequence(parent, offset, length)
}
