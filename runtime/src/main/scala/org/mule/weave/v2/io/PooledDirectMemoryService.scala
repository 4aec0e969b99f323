/*
 * Hands out byte buffers of a fixed capacity, taking direct buffers from a ByteBufferPool and
 * falling back to a new heap buffer when the pool returns null. Release sends a buffer back to the
 * pool only if it is direct and has the pool's capacity. When telemetry is enabled, each take and
 * release is recorded on a Direct or Heap monitor, and byte array allocations on a third monitor.
 * The companion builds the service from memory and telemetry settings.
 */
package org.mule.weave.v2.io

import java.nio.ByteBuffer

import org.mule.weave.v2.model.service.SettingsService

class PooledDirectMemoryService(capacity: Int, maxSize: Int, telemetryEnabled: Boolean, defaultByteArrayBufferSize: Int) extends MemoryService {

  /**
   * The Direct limit is maxSize buffers of capacity bytes each, so 8 buffers of 1024 bytes gives
   * 8192.
   */
  lazy private val directMemory = new MemoryServiceMonitor("Direct", Some(maxSize * capacity))
  lazy private val heapMemory = new MemoryServiceMonitor("Heap", None)
  lazy private val byteArrayMemoryMonitor = new MemoryServiceMonitor("Heap_ByteArray", None);

  private val pool = new ByteBufferPool(capacity, maxSize)

  override def defaultBufferSize(): Int = defaultByteArrayBufferSize

  override def newByteArray(id: String, size: Int): Array[Byte] = {
    if (telemetryEnabled) {
      byteArrayMemoryMonitor.taken(size, id)
    }
    new Array[Byte](size)
  }

  override def take(id: String): ByteBuffer = {
    val byteBuffer = pool.take()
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
    // Heap fallbacks and buffers of another capacity are not pooled; only their release is
    // recorded.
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
    pool.size()
  }

}

object PooledDirectMemoryService {
  def apply(settingsService: SettingsService): PooledDirectMemoryService = {
    // Argument order maps maxMemoryAllocation to capacity and memoryPollSize to maxSize.
    new PooledDirectMemoryService(settingsService.memory.maxMemoryAllocation,
      settingsService.memory.memoryPollSize,
      settingsService.telemetry.enabled && settingsService.telemetry.memory,
      settingsService.memory.bufferSize
    )

  }
}
