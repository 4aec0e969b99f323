/*
 * Keeps a running byte count of buffers taken and released for one memory type, logging each
 * change against max, or -1 when no max is set.
 */
package org.mule.weave.v2.io

import java.util.logging.Logger

class MemoryServiceMonitor(memType: String, max: Option[Int]){

  private val logger: Logger = Logger.getLogger(classOf[MemoryServiceMonitor].getName)

  var taken = 0

  def taken(size: Int, id: String): Unit = {
    taken = taken + size
    logger.info(s"[BufferMemory Taken ${id}] `$memType` memory: $taken/ ${max.getOrElse(-1)} Bytes")
  }

  def release(size: Int, id: String): Unit = {
    taken = taken - size
    logger.info(s"[BufferMemory Released ${id}] `$memType` memory: $taken/${max.getOrElse(-1)} Bytes")
  }
}
