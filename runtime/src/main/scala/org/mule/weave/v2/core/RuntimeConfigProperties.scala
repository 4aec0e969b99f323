package org.mule.weave.v2.core

/**
 * The runtime's JVM-wide tunables, read once from system properties.
 */
object RuntimeConfigProperties {

  private def int(name: String, default: Int): Int = Integer.getInteger(name, default)

  // The most bytes a stream keeps in memory before it goes to a buffer file.
  lazy val MAX_MEMORY_ALLOCATION: Int = int("com.garletia.dw.max_memory_allocation", 1536 * 1024)

  lazy val INITIAL_BUFFER_SIZE: Int = int("com.garletia.dw.buffersize", int("com.garletia.dw.charbuffersize", 4 * 1024) * 2)

  // The most characters of a value that an error message shows.
  lazy val MAX_STRING_VALUE_MESSAGE_LENGTH: Integer = int("com.garletia.dw.error_value_length", 80)
}
