/*
 * Checks that ReaderBasedBufferedCharSequence presents chunked input as one CharSequence. Chars
 * are read across chunk boundaries and before the current position. The length is the total of all
 * chunks, and reads past the end throw.
 */
package org.mule.weave.v2.model.structure

import org.junit.Assert._
import org.junit.Test

class BufferedCharSequenceTest {

  case class ChunkIndex(index: Int) extends BufferedCharSequenceReaderPosition

  // Hands out the text in fixed chunks, as a stream reader does.
  class ChunkReader(chunks: Seq[String]) extends BufferedCharSequenceReader[ChunkIndex] {
    /**
     * Index of the chunk that readChunk returns next. position and seek save and restore it, and
     * reset rewinds it to the first chunk.
     */
    private var next = 0

    override def reset(): Unit = next = 0

    override def readChunk(): Option[String] = if (next < chunks.size) { next += 1; Some(chunks(next - 1)) } else None

    override def readAll(): String = chunks.mkString

    override def position(): ChunkIndex = ChunkIndex(next)

    override def seek(position: ChunkIndex): Unit = next = position.index
  }

  @Test
  def readsAcrossChunksAndBackwards(): Unit = {
    val text = ReaderBasedBufferedCharSequence(new ChunkReader(Seq("ab", "cd", "e")))
    // Index 3 lies in the second chunk, cd, so two chunks are read first. Index 0 then lies behind
    // them.
    assertEquals('d', text.charAt(3))
    assertEquals('a', text.charAt(0))
    assertEquals(5, text.length())
    // Characters 1 to 3 span the first two chunks: b from ab, then cd.
    assertEquals("bcd", text.subSequence(1, 4).toString)
    try {
      text.charAt(5)
      fail("past the end")
    } catch {
      case _: IndexOutOfBoundsException =>
    }
  }
}
