package org.mule.weave.v2.module.reader

import java.io.{File, InputStream, RandomAccessFile}
import java.nio.ByteBuffer
import java.nio.channels.{Channels, ReadableByteChannel}

trait SeekableStream extends InputStream {

  def position(): Long

  def seek(position: Long): Unit

  def resetStream(): Unit = seek(0)

  def inMemoryStream(): Boolean

}

object SeekableStream {

  /**
   * Default is 1536 * 1024 = 1,572,864 bytes, overridable through the system property.
   */
  val bufferSize: Int = Integer.getInteger("com.garletia.dw.buffersize", 1536 * 1024)

  def apply(file: File): SeekableStream = new RandomAccessFileSeekableStream(new RandomAccessFile(file, "r"), file)

  def apply(inputStream: InputStream): SeekableStream = {
    inputStream match {
      // Already seekable input is returned as is, without wrapping or copying into a temp file.
      case stream: SeekableStream => stream
      case stream => {
        new DefaultSeekableStream(stream)
      }
    }
  }

  def apply(input: Array[Byte]): SeekableStream = new ByteBufferSeekableStream(ByteBuffer.wrap(input))
}

class RandomAccessFileSeekableStream(val randomAccessFile: RandomAccessFile, val backendFile: File, val initialBuffer: Option[ByteBuffer] = None, val delegateStream: Option[InputStream] = None, tmpFile: Option[File] = None) extends InputStream with SeekableStream {

  /**
   * The initial bytes are copied and then flipped so reading starts at their first byte. They must
   * fit in bufferSize or the put fails.
   */
  val buffer = {
    val byteBuffer = ByteBuffer.allocateDirect(SeekableStream.bufferSize)
    initialBuffer.foreach(b => {
      byteBuffer.put(b)
    })
    byteBuffer.flip()
    byteBuffer
  }

  val delegateChanel: Option[ReadableByteChannel] = delegateStream.map(Channels.newChannel(_))

  def reloadBuffer(): Int = {
    buffer.clear()
    var result = randomAccessFile.getChannel.read(buffer)
    // At the end of the file, more bytes are pulled from the delegate and appended to the file, so
    // later seeks back can find them again.
    if (result < 0) {
      if (delegateChanel.isDefined) {
        result = delegateChanel.get.read(buffer)
        if (result >= 0) {
          // Flip before writing so the channel writes exactly the bytes just read; the flip below
          // then exposes them for reading.
          buffer.flip()
          randomAccessFile.getChannel.write(buffer)
        }
      }
    }
    buffer.flip()
    result
  }

  var bufferOffset: Long = 0L
  var bufferLimit: Int = SeekableStream.bufferSize
  var closed = false

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    super.read(b, off, len)
  }

  override def read(): Int = {
    if (closed) {
      -1
    } else {
      if (!buffer.hasRemaining) {
        // Records the absolute position where the new buffer window begins, before the reload
        // moves on.
        bufferOffset = position()
        val amount = reloadBuffer()
        if (amount < 0) {
          bufferLimit = 0
          -1
        } else {
          bufferLimit = amount
          buffer.get() & 0xFF
        }
      } else {
        buffer.get() & 0xFF
      }
    }
  }

  def position(): Long = {
    bufferOffset + buffer.position()
  }

  def seek(position: Long): Unit = {
    // The upper bound is inclusive, so seeking to just past the last buffered byte still stays
    // inside the buffer.
    if (position >= bufferOffset && position <= bufferOffset + bufferLimit) {
      //In the buffer
      val bufferPosition = position - bufferOffset
      buffer.position(bufferPosition.asInstanceOf[Int])
    } else {
      //Not in this buffer, change the buffer to the new position and force the buffer reload
      randomAccessFile.seek(position)
      bufferOffset = position
      bufferLimit = reloadBuffer()
    }
  }

  override def close(): Unit = {
    closed = true
    if (delegateStream.isDefined) {
      delegateStream.get.close()
    }
    randomAccessFile.close()
    buffer.clear()
    bufferLimit = 0
    if (tmpFile.isDefined) {
      FileHelper.deleteAsync(tmpFile.get)
    }
  }

  override def inMemoryStream(): Boolean = false
}

class ByteBufferSeekableStream(allocate: ByteBuffer) extends InputStream with SeekableStream {
  override def position(): Long = allocate.position()

  override def seek(position: Long): Unit = allocate.position(position.asInstanceOf[Int])

  override def read(): Int = {
    if (allocate.remaining() == 0) {
      -1
    } else {
      allocate.get() & 0xFF
    }
  }

  /**
   * Decodes the whole backing array with the default charset, ignoring the current position.
   */
  override def toString(): String = new String(allocate.array())

  override def inMemoryStream(): Boolean = true
}

class ByteArraySeekableStream(val allocate: Array[Byte]) extends InputStream with SeekableStream {

  private var pos: Int = 0

  override def position(): Long = pos

  /**
   * Seeking past the end is allowed; read then returns -1.
   */
  override def seek(newPosition: Long): Unit = pos = newPosition.asInstanceOf[Int]

  override def read(): Int = {
    if (pos >= allocate.length) {
      -1
    } else {
      val ret = allocate(pos) & 0xFF
      pos = pos + 1
      ret
    }
  }

  override def toString(): String = new String(allocate)

  override def inMemoryStream(): Boolean = true
}

class DefaultSeekableStream(inputStream: InputStream) extends InputStream with SeekableStream {

  /**
   * Lazy, so a temp file is only created when the input does not fit in memory.
   */
  lazy val tempFile = FileHelper.createBufferFile("input")

  def readUntil(max: Int): Array[Byte] = {
    var arrayPos = 0;
    val array = Array.ofDim[Byte](max)
    inputStream.available()
    var readCount = inputStream.read(array, arrayPos, array.length - arrayPos)
    // Stops on end of stream or once the array is full, because a zero-length read returns 0.
    while (readCount > 0) {
      arrayPos = arrayPos + readCount
      readCount = inputStream.read(array, arrayPos, array.length - arrayPos)

    }
    array.slice(0, arrayPos)
  }

  /**
   * The first call to any method reads up to bufferSize bytes from the source.
   */
  lazy val delegate = {
    // If the stream size is smaller than the buffer size. We can work in memory
    val array = readUntil(SeekableStream.bufferSize)
    // A short read means the whole input is already here. Exactly bufferSize bytes still goes to a
    // file.
    if (array.length < SeekableStream.bufferSize) {
      try {
        new ByteArraySeekableStream(array)
      } finally {
        inputStream.close()
      }
    } else {
      val randomAccessFile = new RandomAccessFile(tempFile, "rw")
      randomAccessFile.write(array)
      // The temp file is passed as tmpFile so that close deletes it.
      new RandomAccessFileSeekableStream(randomAccessFile, tempFile, initialBuffer = Some(ByteBuffer.wrap(array)), delegateStream = Some(inputStream), Some(tempFile))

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
}
