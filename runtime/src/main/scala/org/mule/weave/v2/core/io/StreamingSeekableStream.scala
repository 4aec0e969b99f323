package org.mule.weave.v2.core.io

import java.io.InputStream

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.BinaryValue

/**
 * An implementation of [[SeekableStream]] that does not support seek or random access operations.
 * The only operation other than those from [[SeekableStream]] that are supported is the [[SeekableStream.size()]] operation.
 * @param input the [[InputStream]] to be seeked.
 * @param memoryService a [[MemoryService]] used to read binary data from the stream when calling the [[SeekableStream.size()]] method.
 */
class StreamingSeekableStream(val input: InputStream, memoryService: MemoryService) extends InputStream with SeekableStream {

  /**
   * Position, seek and spinOff always throw, so only sequential reads through the wrapped input
   * are available.
   */
  override def position(): Long = throw new RuntimeException("Random access is not supported")

  override def seek(position: Long): Unit = throw new RuntimeException("Random access is not supported")

  override def inMemoryStream(): Boolean = false

  /**
   * Size is computed from the wrapped stream itself, using memoryService for the read buffers.
   */
  override def size(): Long = BinaryValue.getSizeFromInputStream(input, memoryService)

  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = throw new RuntimeException("Random access is not supported")

  /**
   * The deleteFile flag is ignored because there is no backing file; only the wrapped stream is
   * closed.
   */
  override def close(deleteFile: Boolean): Unit = input.close()

  override def read(): Int = input.read()

  override def read(b: Array[Byte]): Int = input.read(b)

  override def read(b: Array[Byte], off: Int, len: Int): Int = input.read(b, off, len)

  override def skip(n: Long): Long = input.skip(n)

  override def available(): Int = input.available()

  /**
   * Mark and reset support come entirely from the wrapped stream.
   */
  override def mark(readlimit: Int): Unit = input.mark(readlimit)

  override def reset(): Unit = input.reset()

  override def markSupported(): Boolean = input.markSupported()

  /**
   * Single pass only: bytes read here are gone from the wrapped input.
   */
  override def canBeConsumedMultipleTimes(): Boolean = false
}
