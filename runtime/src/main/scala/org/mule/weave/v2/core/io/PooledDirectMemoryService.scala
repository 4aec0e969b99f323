/*
 * Hands out buffers of one fixed capacity, taking them from a pool first and allocating a new heap
 * buffer when the pool returns null. On release, a buffer goes back to the pool only when it is
 * direct and has the pooled capacity. When telemetry is on, three monitors count the bytes taken
 * and released for direct buffers, heap buffers and byte arrays.
 */
package org.mule.weave.v2.core.io

import java.nio.ByteBuffer

import org.mule.weave.v2.model.service.SettingsService

class PooledDirectMemoryService(capacity: Int, maxSize: Int, telemetryEnabled: Boolean, defaultByteArrayBufferSize: Int) extends MemoryService {

  /**
   * The limit covers the whole pool: for example, 8 buffers of 65536 bytes give a limit of 524288.
   */
  private lazy val directMemory = new MemoryServiceMonitor("Direct", Some(maxSize * capacity))
  private lazy val heapMemory = new MemoryServiceMonitor("Heap", None)
  private lazy val byteArrayMemoryMonitor = new MemoryServiceMonitor("Heap_ByteArray", None)

  private val pool: ByteBufferPool = new ByteBufferPool(capacity, maxSize)

  override def defaultBufferSize(): Int = defaultByteArrayBufferSize

  override def newByteArray(id: String, size: Int): Array[Byte] = {
    if (telemetryEnabled) {
      byteArrayMemoryMonitor.taken(size, id)
    }
    new Array[Byte](size)
  }

  override def take(id: String): ByteBuffer = {
    val byteBuffer: ByteBuffer = pool.take()
    if (byteBuffer == null) {
      if (telemetryEnabled) {
        heapMemory.taken(capacity, id)
      }
      ByteBuffer.allocate(capacity)
    } else {
      if (telemetryEnabled) {
        directMemory.taken(capacity, id)
      }
      byteBuffer
    }
  }

  override def release(byteBuffer: ByteBuffer, id: String): Unit = {
    // A heap fallback buffer fails this test, so it is counted as heap memory and is not pooled.
    if (byteBuffer.isDirect && byteBuffer.capacity() == capacity) {
      if (telemetryEnabled) {
        directMemory.release(capacity, id)
      }
      pool.release(byteBuffer)
    } else {
      if (telemetryEnabled) {
        heapMemory.release(capacity, id)
      }
    }
  }

  def size(): Int = {
    pool.size
  }
}

object PooledDirectMemoryService {

  def apply(settingsService: SettingsService): PooledDirectMemoryService = {
    // The buffer capacity comes from maxMemoryAllocation and the pool length from memoryPoolSize.
    new PooledDirectMemoryService(settingsService.memory.maxMemoryAllocation,
      settingsService.memory.memoryPoolSize,
      settingsService.telemetry.enabled && settingsService.telemetry.memory,
      settingsService.memory.bufferSize)
  }
}
