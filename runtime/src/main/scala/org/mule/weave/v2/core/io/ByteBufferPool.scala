package org.mule.weave.v2.core.io

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Up to maxSize direct buffers of capacity bytes, reused once released. take gives null when all of
 * them are in use, and the caller falls back to a heap buffer.
 */
class ByteBufferPool(capacity: Int, maxSize: Int) {

  private val free = new ConcurrentLinkedQueue[ByteBuffer]()
  private val created = new AtomicInteger(0)

  def take(): ByteBuffer = {
    val pooled = free.poll()
    if (pooled != null) {
      pooled.clear()
      pooled
    } else if (created.incrementAndGet() <= maxSize) {
      ByteBuffer.allocateDirect(capacity)
    } else {
      created.decrementAndGet()
      null
    }
  }

  def release(byteBuffer: ByteBuffer): Unit = {
    byteBuffer.clear()
    free.offer(byteBuffer)
  }

  /**
   * Buffers waiting in the pool.
   */
  def size: Int = free.size()
}
