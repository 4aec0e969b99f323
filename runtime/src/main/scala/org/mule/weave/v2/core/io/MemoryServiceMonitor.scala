/*
 * Keeps a running byte total for one kind of memory and logs it after each take or release.
 */
package org.mule.weave.v2.core.io

import java.util.logging.Logger

class MemoryServiceMonitor(memType: String, max: Option[Int]) {

  private val logger: Logger = Logger.getLogger(classOf[MemoryServiceMonitor].getName)

  var taken: Int = 0

  def taken(size: Int, id: String): Unit = {
    taken += size
    // With no limit set, the log shows -1 as the maximum.
    logger.info(s"[BufferMemory Taken $id] `$memType` memory: $taken/ ${max.getOrElse(-1)} Bytes")
  }

  def release(size: Int, id: String): Unit = {
    taken -= size
    logger.info(s"[BufferMemory Released $id] `$memType` memory: $taken/${max.getOrElse(-1)} Bytes")
  }
}
