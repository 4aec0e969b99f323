package org.mule.weave.v2.core.io

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

import org.mule.weave.v2.core.RuntimeConfigProperties
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.io.IOHelper
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.DefaultAutoPersistedOutputStream
import org.mule.weave.v2.module.reader.MaybeClosable

/**
 * Implementations are both an InputStream and a random-access source, so reading moves position()
 * and seek() moves where the next read starts.
 */
trait SeekableStream extends InputStream with MaybeClosable with TrackingClosable {

  def id(): String = {
    getClass.getSimpleName
  }

  def position(): Long

  def seek(position: Long): Unit

  def resetStream(): Unit = {
    seek(0)
  }

  /**
   * Indicates if the stream is in memory or not
   *
   * @return
   */
  def inMemoryStream(): Boolean

  /**
   * In-memory streams hold no file or handle, so they are reported as not needing a close.
   */
  override def requireClose(): Boolean = !inMemoryStream()

  def size(): Long

  /**
   * False for a stream that reads its source straight through (no going back).
   */
  def canBeConsumedMultipleTimes(): Boolean = true

  /**
   * Returns a different stream with the same content that doesn't affect the state of this
   * instance position.
   * This allow to process the current stream and then get a new stream to consume
   * from the start without dependencies on the state of this instance.
   * Usually implemented as lazy read stream.
   *
   * @return
   */
  def spinOff()(implicit ctx: EvaluationContext): SeekableStream

  def close(deleteFile: Boolean): Unit

  /**
   * Copies from the current position to the end, not from zero. With no target, a
   * DefaultAutoPersistedOutputStream built from the context's services receives the bytes.
   */
  def copyTo(mayBeTarget: Option[OutputStream])(implicit ctx: EvaluationContext): OutputStream = {
    val serviceManager = ctx.serviceManager
    val result = mayBeTarget.getOrElse(new DefaultAutoPersistedOutputStream(serviceManager.workingDirectoryService, serviceManager.memoryService, serviceManager.settingsService))
    IOHelper.copyLarge(this, result)
    result
  }

}

object SeekableStream {
  val MAX_MEMORY_ALLOCATION: Int = RuntimeConfigProperties.MAX_MEMORY_ALLOCATION
  val INITIAL_BUFFER_SIZE: Int = RuntimeConfigProperties.INITIAL_BUFFER_SIZE

  /**
   * The stream is not registered with the context, so the caller owns closing it.
   */
  def createNotAutoClosedFileStream(file: File, memoryService: MemoryService, workingDirService: WorkingDirectoryService): RandomAccessFileSeekableStream = {
    new RandomAccessFileSeekableStream(new RandomAccessFile(file, "r"), file.getName, file, memoryService, workingDirService = workingDirService)
  }

  def createNotAutoByteArrayStream(input: Array[Byte]): SeekableStream = {
    new ByteArraySeekableStream(input)
  }

  def apply(file: File)(implicit ctx: EvaluationContext): RandomAccessFileSeekableStream = {
    val serviceManager = ctx.serviceManager
    val stream = new RandomAccessFileSeekableStream(new RandomAccessFile(file, "r"), file.getName, file, serviceManager.memoryService, workingDirService = serviceManager.workingDirectoryService)
    // Registered so the file handle is closed together with the evaluation context.
    ctx.registerCloseable(stream)
    stream
  }

  def apply(inputStream: InputStream)(implicit ctx: EvaluationContext): SeekableStream = inputStream match {
    // Returned as-is and not registered again, so whoever created it keeps ownership.
    case seekable: SeekableStream => seekable
    case other =>
      val seekableStream = DefaultSeekableStream(other)
      ctx.registerCloseable(seekableStream)
      seekableStream
  }

  /**
   * Nested sequences are flattened so parts stay one level deep: appending [a, b] and c gives [a,
   * b, c]. The part instances are shared, so reading the result moves their positions too.
   */
  def append(left: SeekableStream, right: SeekableStream): SeekableStream = {
    val result = scala.collection.mutable.ArrayBuffer[SeekableStream]()
    left match {
      case sequence: SequenceSeekableStream =>
        result ++= sequence.parts
      case other =>
        result += other
    }

    right match {
      case sequence: SequenceSeekableStream =>
        result ++= sequence.parts
      case other =>
        result += other
    }
    new SequenceSeekableStream(result)
  }

  def apply(byteBuffer: ByteBuffer)(implicit ctx: EvaluationContext): SeekableStream = {
    // Wraps the whole backing array, ignoring the buffer's position and limit.
    SeekableStream(byteBuffer.array())
  }

  def apply(input: Array[Byte]): SeekableStream = {
    new ByteArraySeekableStream(input)
  }

}
