package org.mule.weave.v2.core.io

import java.nio.ByteBuffer

import org.mule.weave.v2.core.RuntimeConfigProperties

/**
 * Hands out the buffers that streams read into, so a host can pool them (see PooledDirectMemoryService).
 * The id names the taker, for telemetry.
 */
trait MemoryService {

  def defaultBufferSize(): Int

  def newByteArray(id: String, size: Int): Array[Byte]

  def take(id: String): ByteBuffer

  def release(byteBuffer: ByteBuffer, id: String): Unit
}

/**
 * Plain heap buffers, nothing pooled; a buffer holds what a stream keeps in memory
 * (MAX_MEMORY_ALLOCATION), as a pooled one does.
 */
object DefaultMemoryService extends MemoryService {

  override def defaultBufferSize(): Int = 8 * 1024

  override def newByteArray(id: String, size: Int): Array[Byte] = new Array[Byte](size)

  override def take(id: String): ByteBuffer = ByteBuffer.allocate(RuntimeConfigProperties.MAX_MEMORY_ALLOCATION)

  override def release(byteBuffer: ByteBuffer, id: String): Unit = {}
}
