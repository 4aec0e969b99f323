/*
 * Presents an ordered list of seekable streams as one continuous stream. Reads take bytes from the
 * current part and move to the next part when that part gives no bytes. Seek turns an absolute
 * position into a part and an offset within it, and rewinds all later parts. Position and size are
 * computed by adding up part sizes. The current index and the in field are shared mutable state
 * that read, seek and position must keep in step.
 */
package org.mule.weave.v2.core.io

import org.mule.weave.v2.model.EvaluationContext

import java.io.InputStream

/**
  * A seekable input stream that has the content of different seekable input streams
  */
class SequenceSeekableStream(val parts: Seq[SeekableStream]) extends InputStream with SeekableStream {

  /**
   * Null means the end of the stream: either parts is empty or every part has been read, and each
   * reader checks for that.
   */
  var in: SeekableStream = parts.headOption.orNull
  var currentPartIndex = 0;

  private[io] def nextStream(): Unit = {
    // On the last part, advancing sets in to null and leaves the index unchanged, so it never goes
    // out of range.
    if (currentPartIndex < parts.length - 1) {
      currentPartIndex += 1
      in = parts(currentPartIndex)
    } else {
      in = null
    }

  }

  override def available(): Int = {
    if (in == null) {
      0
    } else {
      in.available()
    }
  }

  /**
   * Each part is spun off on its own, so the new sequence starts at its first part.
   */
  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = {
    new SequenceSeekableStream(parts.map(part => part.spinOff()))
  }

  override def read(): Int = {
    while (in != null) {
      val c = in.read()
      if (c != -1) {
        return c
      }
      nextStream()
    }
    -1
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (in == null) {
      return -1
    } else if (b == null) {
      throw new NullPointerException
    } else if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException
    } else if (len == 0) {
      return 0
    }
    var n: Int = in.read(b, off, len)
    // A part that returns 0 or -1 is skipped, so for len > 0 this never returns 0.
    while (n <= 0) {
      nextStream()
      if (in == null) {
        return -1
      }
      n = in.read(b, off, len)
    }
    n
  }

  override def close(): Unit = parts.foreach(s => s.close())

  /**
   * Earlier part sizes plus the offset in the current part: sizes 3 and 5, part 1 at 2, gives 5.
   * Once every part is read, the whole size.
   */
  override def position(): Long = {
    var offset: Long = 0;
    for (i <- 0 until currentPartIndex) {
      offset += parts(i).size()
    }

    if (in == null) size() else offset + in.position()
  }

  override def seek(position: Long): Unit = {
    var index = 0
    var offset: Long = 0

    // Needs at least one part. With sizes 3 and 5, seek(4) moves to part 1 at offset 1, while
    // seek(3) stays on part 0 at its end, and the next read moves on.
    var upperBound: Long = parts(index).size()
    while (upperBound < position && index + 1 < parts.length) {
      offset = upperBound
      upperBound += parts(index + 1).size()
      index += 1
    }
    parts(index).seek(position - offset)
    // Continue reading from the part that holds the new position
    currentPartIndex = index
    in = parts(index)
    //Reset the next streams
    index = index + 1
    // Rewinding later parts means that moving on from the current part reads each of them from its
    // start.
    for (i <- index until parts.length) {
      parts(i).seek(0)
    }
  }

  override def inMemoryStream(): Boolean = parts.forall(stream => stream.inMemoryStream())

  override def close(deleteFile: Boolean): Unit = parts.foreach(stream => stream.close(deleteFile))

  override def size(): Long = parts.map(_.size()).sum
}

object SequenceSeekableStream {
  def apply(parts: Seq[SeekableStream]): SequenceSeekableStream = new SequenceSeekableStream(parts)
}
