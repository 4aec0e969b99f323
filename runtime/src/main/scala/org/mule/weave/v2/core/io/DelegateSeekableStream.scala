package org.mule.weave.v2.core.io

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

import org.mule.weave.v2.model.EvaluationContext

/**
 * A seekable stream over a source read in blocks into one buffer: reads and seeks inside the buffer
 * stay there, others reload it from the source at the new position (bufferOffset).
 */
trait DelegateSeekableStream extends SeekableStream {

  /**
   * The buffer to read into, flipped: what it already holds is the start of the content.
   */
  protected def initByteBuffer: ByteBuffer

  /**
   * Reads the next block of the source into the cleared buffer; -1 at the end.
   */
  protected def loadFromDelegate(): Int

  protected def seekDelegate(position: Long): Unit

  var bufferLimit: Int = 0

  private var bufferOffset: Long = 0L

  lazy val buffer: ByteBuffer = initByteBuffer

  protected def assertNotClosed(): Unit = {
    if (isClosed()) throw new IOException(s"Stream `${id()}` is closed")
  }

  private def reload(): Int = {
    bufferOffset = bufferOffset + buffer.limit()
    buffer.clear()
    val read = loadFromDelegate()
    buffer.flip()
    bufferLimit = math.max(read, 0)
    read
  }

  override def read(): Int = {
    assertNotClosed()
    if (!buffer.hasRemaining && reload() <= 0) -1 else buffer.get() & 0xFF
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    assertNotClosed()
    if (len == 0) {
      0
    } else if (!buffer.hasRemaining && reload() <= 0) {
      -1
    } else {
      val count = math.min(len, buffer.remaining())
      buffer.get(b, off, count)
      count
    }
  }

  override def position(): Long = bufferOffset + buffer.position()

  override def seek(position: Long): Unit = {
    assertNotClosed()
    if (position >= bufferOffset && position <= bufferOffset + buffer.limit()) {
      buffer.position((position - bufferOffset).toInt)
    } else {
      seekDelegate(position)
      bufferOffset = position
      buffer.clear()
      bufferLimit = math.max(loadFromDelegate(), 0)
      buffer.flip()
    }
  }

  /**
   * Reads the source to its end (a stream copied to a file is then all in the file).
   */
  def loadFully(): Unit = {
    buffer.position(buffer.limit())
    while (reload() > 0) {
      buffer.position(buffer.limit())
    }
  }
}

/**
 * An independent reader of another stream: it keeps its own position, so reading it leaves the
 * parent's position as it was.
 */
class SpinOffDelegateSeekableStream(parent: SeekableStream, memoryService: MemoryService) extends InputStream with SeekableStream {

  private var pos: Long = 0L

  private def onParent[T](f: => T): T = parent.synchronized {
    val saved = parent.position()
    parent.seek(pos)
    try {
      f
    } finally {
      pos = parent.position()
      parent.seek(saved)
    }
  }

  override def read(): Int = onParent(parent.read())

  override def read(b: Array[Byte], off: Int, len: Int): Int = onParent(parent.read(b, off, len))

  override def position(): Long = pos

  override def seek(position: Long): Unit = pos = position

  override def inMemoryStream(): Boolean = parent.inMemoryStream()

  override def size(): Long = parent.size()

  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = new SpinOffDelegateSeekableStream(parent, memoryService)

  // The parent is owned by whoever created it; a spin-off only stops reading.
  override def close(deleteFile: Boolean): Unit = close()
}
