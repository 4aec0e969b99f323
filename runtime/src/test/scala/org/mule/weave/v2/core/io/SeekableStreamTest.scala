/*
 * Checks SeekableStream over three kinds of source. Input past the in-memory limit moves to a file
 * yet can be re-read, sought and spun off. Small input stays in memory and can be reset. Appended
 * streams seek and read across their parts.
 */
package org.mule.weave.v2.core.io

import java.io.ByteArrayInputStream

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.core.RuntimeConfigProperties
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.BinaryValue

class SeekableStreamTest {

  @Test
  def inputLargerThanMemoryGoesToAFileAndCanBeReadAgain(): Unit = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    // 1000 bytes past the memory limit, so the stream cannot stay in memory.
    val content = Array.tabulate[Byte](RuntimeConfigProperties.MAX_MEMORY_ALLOCATION + 1000)(i => (i % 251).toByte)
    val stream = SeekableStream(new ByteArrayInputStream(content))
    assertFalse(stream.inMemoryStream())
    assertArrayEquals(content, BinaryValue.getBytesFromSeekableStream(stream))
    stream.seek(content.length - 10)
    // & 0xFF turns the signed byte into the 0 to 255 value that read() returns.
    assertEquals(content(content.length - 10) & 0xFF, stream.read())
    // A spin-off reads from the start without moving the stream it came from.
    val position = stream.position()
    assertEquals(content(0) & 0xFF, stream.spinOff().read())
    assertEquals(position, stream.position())
    assertEquals(content.length.toLong, stream.size())
    ctx.close()
  }

  @Test
  def smallInputStaysInMemory(): Unit = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    val stream = SeekableStream(new ByteArrayInputStream("abc".getBytes))
    assertTrue(stream.inMemoryStream())
    assertEquals('a'.toInt, stream.read())
    // After a is read, resetting goes back to the start, so the full bytes read are abc again.
    stream.resetStream()
    assertEquals("abc", new String(BinaryValue.getBytesFromSeekableStream(stream)))
  }

  @Test
  def sequenceSeeksIntoItsThirdPartAndTellsItsEnd(): Unit = {
    val stream = SeekableStream.append(SeekableStream.append(SeekableStream("abc".getBytes), SeekableStream("def".getBytes)), SeekableStream("ghi".getBytes))
    // Positions 0 to 2 hold abc, 3 to 5 def and 6 to 8 ghi, so 7 lands on h in the third part, and
    // reading it moves the position to 8.
    stream.seek(7)
    assertEquals('h'.toInt, stream.read())
    assertEquals(8L, stream.position())
    // Reading until -1 leaves the position at the total length, 9.
    while (stream.read() != -1) {}
    assertEquals(9L, stream.position())
  }
}
