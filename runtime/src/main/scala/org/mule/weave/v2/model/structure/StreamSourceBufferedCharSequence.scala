package org.mule.weave.v2.model.structure

import org.mule.weave.v2.core.RuntimeConfigProperties

trait StreamSourceBufferedCharSequencePosition extends BufferedCharSequenceReaderPosition

/**
 * Reads text off a stream source (bytes of a reader's input, or another sequence being unescaped),
 * as many characters at a time as asked.
 */
trait StreamSourceBufferedCharSequenceReader[T <: StreamSourceBufferedCharSequencePosition] {

  /**
   * Up to length characters from the current position; None at the end.
   */
  def read(length: Int): Option[String]

  def reset(): Unit

  def seek(position: T): Unit

  def position(): T

  def readAll(): String
}

/**
 * A chunk of a buffered sequence and the indexes of the whole text it covers.
 */
trait CharSequenceBuffer {
  def chars: CharSequence

  def charsIndexRange: CharsIndexRange
}

/**
 * A sequence read off a stream source: the reader-based sequence, fed in chunks of
 * INITIAL_BUFFER_SIZE characters.
 */
object StreamSourceBufferedCharSequence {

  def apply[T <: StreamSourceBufferedCharSequencePosition](reader: StreamSourceBufferedCharSequenceReader[T]): BufferedCharSequence = {
    ReaderBasedBufferedCharSequence(new BufferedCharSequenceReader[T] {
      override def reset(): Unit = reader.reset()

      override def readChunk(): Option[String] = reader.read(RuntimeConfigProperties.INITIAL_BUFFER_SIZE)

      override def readAll(): String = reader.readAll()

      override def position(): T = reader.position()

      override def seek(position: T): Unit = reader.seek(position)
    })
  }
}
