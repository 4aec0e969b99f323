package org.mule.weave.v2.core.io.service

import java.io.File

/**
 * Where streams too large for memory are buffered to disk.
 */
trait WorkingDirectoryService {

  def workingDirectory(): File

  def newBufferFile(classifier: String): File

  def releaseBufferFile(file: File, asyncMode: Boolean): Boolean
}
