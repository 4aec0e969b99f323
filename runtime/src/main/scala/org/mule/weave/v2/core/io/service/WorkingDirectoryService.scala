package org.mule.weave.v2.core.io.service

import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Where streams too large for memory are buffered to disk.
 */
trait WorkingDirectoryService {

  def workingDirectory(): File

  def newBufferFile(classifier: String): File

  def releaseBufferFile(file: File, asyncMode: Boolean): Boolean
}

/**
 * Buffers under the given directory, created on first use; files are deleted when released.
 */
class DefaultWorkingDirectoryService(dir: File) extends WorkingDirectoryService {

  private val counter = new AtomicLong(1)

  override def workingDirectory(): File = {
    dir.mkdirs()
    dir
  }

  override def newBufferFile(classifier: String): File = {
    var result = new File(workingDirectory(), s"dw-buffer-$classifier-${counter.getAndIncrement()}.tmp")
    while (result.exists()) {
      result = new File(workingDirectory(), s"dw-buffer-$classifier-${counter.getAndIncrement()}.tmp")
    }
    result
  }

  override def releaseBufferFile(file: File, asyncMode: Boolean): Boolean = file.delete()
}
