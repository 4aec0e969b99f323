package org.mule.weave.v2.module.reader

/**
 * A resource that may or may not hold something to release (a file-backed stream does, one in memory
 * does not).
 */
trait MaybeClosable extends AutoCloseable {
  def requireClose(): Boolean = true
}
