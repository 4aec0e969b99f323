/*
 * Adapts the runtime's buffer provider to the language's memory service: buffers come from the
 * provider and go back to it, while byte arrays are plain heap allocations outside it. The pool
 * configuration's getters return its constructor arguments as given; the base size and growth
 * factor default to 0 and 1.0 when not passed.
 */
package org.mule.weave.v2.el

import java.nio.ByteBuffer

import org.mule.runtime.api.memory.management.MemoryManagementService
import org.mule.runtime.api.memory.provider.ByteBufferPoolConfiguration
import org.mule.runtime.api.memory.provider.ByteBufferProvider
import org.mule.runtime.api.memory.provider.`type`.ByteBufferPoolStrategy
import org.mule.weave.v2.core.io.MemoryService

/**
  * The pool the language asks the runtime's memory management for.
  */
class WeaveByteBufferPoolConfiguration(maxPoolSize: Int, bufferCapacity: Int, poolStrategy: ByteBufferPoolStrategy, baseByteBufferSize: Int = 0, growthFactor: Double = 1.0) extends ByteBufferPoolConfiguration {
  override def getMaxPoolSize(): Int = maxPoolSize

  override def getBufferCapacity(): Int = bufferCapacity

  override def getPoolStrategy(): ByteBufferPoolStrategy = poolStrategy

  override def getBaseByteBufferSize(): Int = baseByteBufferSize

  override def getGrowthFactor(): Double = growthFactor
}

/**
  * The language's buffers taken from, and given back to, a buffer provider of the runtime (registered there
  * under name).
  */
class MuleBufferProviderAdapter(provider: ByteBufferProvider, maxMemoryAllocation: Int, bufferSize: Int, memoryManagementService: MemoryManagementService, name: String) extends MemoryService {

  override def defaultBufferSize(): Int = bufferSize

  /**
   * The id is not used, and the array doesn't come from the provider.
   */
  override def newByteArray(id: String, size: Int): Array[Byte] = new Array[Byte](size)

  /**
   * Every buffer is requested at maxMemoryAllocation, whatever the id; bufferSize only sets what
   * defaultBufferSize reports.
   */
  override def take(id: String): ByteBuffer = provider.getBuffer(maxMemoryAllocation)

  override def release(byteBuffer: ByteBuffer, id: String): Unit = provider.release(byteBuffer)
}
