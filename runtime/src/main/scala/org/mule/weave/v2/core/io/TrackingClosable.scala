package org.mule.weave.v2.core.io

import java.io.Closeable

/**
 * Remembers whether it was closed, so a stream can refuse reads after close and skip a second close.
 */
trait TrackingClosable extends Closeable {

  @volatile private var closedFlag = false

  def isClosed(): Boolean = closedFlag

  override def close(): Unit = closedFlag = true
}
