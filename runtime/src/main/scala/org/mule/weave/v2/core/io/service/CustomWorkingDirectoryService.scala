/*
 * Creates temporary buffer files in a working directory and deletes them either at once or in the
 * background. The directory expression is evaluated only on first use and then kept. File names
 * take a counter shared by every instance, and a name that already exists on disk is skipped by
 * drawing the next number.
 */
package org.mule.weave.v2.core.io.service

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import org.mule.weave.v2.core.io.FileHelper
import org.mule.weave.v2.model.service.SettingsService

object CustomWorkingDirectoryService {

  private val counter = new AtomicLong(1)

  def apply(wd: => File) = new CustomWorkingDirectoryService(wd)

  def apply(wd: => File, settingsService: SettingsService) = new CustomWorkingDirectoryService(wd, settingsService.workingDirectory.deleteSyncMode)
}

class CustomWorkingDirectoryService(wd: => File, forceSync: Boolean = false) extends WorkingDirectoryService {

  private lazy val theWD = wd

  override def newBufferFile(classifier: String): File = {
    var result = new File(workingDirectory(), createFileName(classifier))
    while (result.exists()) {
      result = new File(workingDirectory(), createFileName(classifier))
    }
    result
  }

  private def createFileName(classifier: String): String = {
    s"dw-buffer-${classifier}-${CustomWorkingDirectoryService.counter.getAndIncrement()}.tmp"
  }

  override def releaseBufferFile(file: File, asyncMode: Boolean): Boolean = {
    // forceSync overrides the caller's request: deletion then runs synchronously and its result is
    // returned, while the async path always reports true.
    if (forceSync || !asyncMode) {
      file.delete()
    } else {
      FileHelper.deleteAsync(file)
      true
    }
  }

  override def workingDirectory(): File = {
    // This is checked on every call, so a directory that is removed or replaced by a file after
    // first use is still caught.
    assert(theWD.isDirectory, s"Working ${theWD.getAbsolutePath} Directory should be a Directory")
    theWD
  }
}
