// Stand-in for the integration runtime's memory management API (org.mule.runtime.api.memory.*): pooled byte buffers it lends its services.
package org.mule.runtime.api.memory.provider {

  import java.nio.ByteBuffer

  import org.mule.runtime.api.memory.provider.`type`.ByteBufferPoolStrategy

  trait ByteBufferProvider {
    def getBuffer(capacity: Int): ByteBuffer

    def release(buffer: ByteBuffer): Unit
  }

  trait ByteBufferPoolConfiguration {
    def getMaxPoolSize(): Int

    def getBufferCapacity(): Int

    def getPoolStrategy(): ByteBufferPoolStrategy

    def getBaseByteBufferSize(): Int

    def getGrowthFactor(): Double
  }

  package `type` {

    /**
     * This is a plain class with two fixed instances, while the runtime's type is an enum, so
     * values() and valueOf are not available here.
     */
    class ByteBufferType private(name: String) {
      override def toString: String = name
    }

    object ByteBufferType {
      val HEAP = new ByteBufferType("HEAP")
      val DIRECT = new ByteBufferType("DIRECT")
    }

    class ByteBufferPoolStrategy private(name: String) {
      override def toString: String = name
    }

    object ByteBufferPoolStrategy {
      val CHUNKED_BUFFERS_POOL = new ByteBufferPoolStrategy("CHUNKED_BUFFERS_POOL")
      val FIXED_BUFFERS_POOL = new ByteBufferPoolStrategy("FIXED_BUFFERS_POOL")
    }

  }

}

package org.mule.runtime.api.memory.management {

  import org.mule.runtime.api.memory.provider.ByteBufferPoolConfiguration
  import org.mule.runtime.api.memory.provider.ByteBufferProvider
  import org.mule.runtime.api.memory.provider.`type`.ByteBufferType

  trait MemoryManagementService {
    def getByteBufferProvider(name: String, bufferType: ByteBufferType, poolConfiguration: ByteBufferPoolConfiguration): ByteBufferProvider
  }

}
