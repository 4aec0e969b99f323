/*
 * Seekable input streams over a ByteBuffer, a byte array or any InputStream. DefaultSeekableStream
 * reads up to SeekableStream.MAX_MEMORY_ALLOCATION bytes on first use. A shorter input stays in
 * memory as a ByteArraySeekableStream, while a longer one is written to a temporary buffer file
 * and served by RandomAccessFileSeekableStream, and every stream call goes through that lazily
 * chosen delegate.
 */
package org.mule.weave.v2.core.io

import java.io.{InputStream, RandomAccessFile}
import java.nio.ByteBuffer

import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.EvaluationContext

class ByteBufferSeekableStream(buffer: ByteBuffer) extends InputStream with SeekableStream {
  override def position(): Long = buffer.position()

  /**
   * The position is narrowed to Int, as ByteBuffer positions are.
   */
  override def seek(position: Long): Unit = buffer.position(position.asInstanceOf[Int])

  override def read(): Int = {
    if (buffer.remaining() == 0) {
      -1
    } else {
      // Masking yields 0 to 255, so a stored byte 0xFF is not mistaken for the -1 end marker.
      buffer.get() & 0xFF
    }
  }

  /**
   * Decodes the whole backing array with the default charset, ignoring the current position.
   */
  override def toString(): String = new String(buffer.array())

  override def inMemoryStream(): Boolean = true

  override def size(): Long = buffer.limit()

  /**
   * duplicate shares the bytes but gives the new stream its own position.
   */
  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = new ByteBufferSeekableStream(buffer.duplicate())

  override def close(deleteFile: Boolean): Unit = close()
}

class ByteArraySeekableStream(val bytes: Array[Byte]) extends InputStream with SeekableStream {

  private var pos: Int = 0

  override def position(): Long = pos

  override def seek(newPosition: Long): Unit = pos = newPosition.asInstanceOf[Int]

  override def read(): Int = {
    if (pos >= bytes.length) {
      -1
    } else {
      val ret = bytes(pos) & 0xFF
      pos = pos + 1
      ret
    }
  }

  override def toString(): String = new String(bytes)

  override def inMemoryStream(): Boolean = true

  override def size(): Long = bytes.length

  /**
   * The spin-off shares the same array but starts again at position 0.
   */
  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = new ByteArraySeekableStream(bytes)

  override def close(deleteFile: Boolean): Unit = close()
}

class DefaultSeekableStream(inputStream: InputStream, memoryService: MemoryService, workingDirService: WorkingDirectoryService) extends InputStream with SeekableStream {

  lazy val tempFile = workingDirService.newBufferFile("input")

  def readUntil(max: Int): Array[Byte] = {
    var arrayPos = 0;
    val array = Array.ofDim[Byte](max)
    inputStream.available()
    // Fills the array in chunks; once it is full the requested length is 0, read returns 0 and the
    // loop ends, so at most max bytes are consumed.
    var readCount = inputStream.read(array, arrayPos, array.length - arrayPos)
    while (readCount > 0) {
      arrayPos = arrayPos + readCount
      readCount = inputStream.read(array, arrayPos, array.length - arrayPos)

    }
    array.slice(0, arrayPos)
  }

  lazy val delegate = {
    // If the stream size is smaller than the buffer size. We can work in memory
    val array = readUntil(SeekableStream.MAX_MEMORY_ALLOCATION)
    // A result shorter than the limit means the input ended, so it is kept in memory and the
    // source is closed; a full array may have more data behind it.
    if (array.length < SeekableStream.MAX_MEMORY_ALLOCATION) {
      try {
        new ByteArraySeekableStream(array)
      } finally {
        inputStream.close()
      }
    } else {
      val randomAccessFile = new RandomAccessFile(tempFile, "rw")
      randomAccessFile.write(array)
      // The bytes already read go both into the file and in as the initial buffer, and the partly
      // read inputStream is handed over as delegateStream.
      new RandomAccessFileSeekableStream(randomAccessFile, "input", tempFile, memoryService, initialBuffer = Some(ByteBuffer.wrap(array)), delegateStream = Some(inputStream), tmpFile = Some(tempFile), workingDirService = workingDirService)

    }
  }

  override def read(): Int = {
    delegate.read()
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    delegate.read(b, off, len)
  }

  override def read(b: Array[Byte]): Int = {
    delegate.read(b)
  }

  def position(): Long = {
    delegate.position()
  }

  def seek(position: Long): Unit = {
    delegate.seek(position)
  }

  override def close(): Unit = {
    delegate.close()
  }

  override def toString(): String = {
    delegate.toString
  }

  override def inMemoryStream(): Boolean = delegate.inMemoryStream()

  override def size(): Long = delegate.size()

  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = delegate.spinOff()

  override def close(deleteFile: Boolean): Unit = delegate.close(deleteFile)
}

object DefaultSeekableStream {
  /**
   * Takes the memory and working-directory services from the evaluation context's service manager.
   */
  def apply(inputStream: InputStream)(implicit ctx: EvaluationContext): DefaultSeekableStream = {
    new DefaultSeekableStream(inputStream, ctx.serviceManager.memoryService, ctx.serviceManager.workingDirectoryService)
  }
}
