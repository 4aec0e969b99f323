/*
 * Buffers written bytes in a ByteArrayOutputStream and decides before every write, in target,
 * whether to switch to a buffer file. After the switch, all writes, flush and close go to the file
 * stream. toInputStream hands the content back from memory, or through
 * AutoPersistedOutputStream.readBack once a file exists.
 */
package org.mule.weave.v2.module.reader

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.SettingsService

/**
 * Collects output in memory until it passes the working directory's maxOutputBufferSize, then moves
 * it to a buffer file of the working directory and goes on there.
 */
class DefaultAutoPersistedOutputStream(workingDirectoryService: WorkingDirectoryService, memoryService: MemoryService, settingsService: SettingsService) extends AutoPersistedOutputStream {

  private val memory = new ByteArrayOutputStream()
  private var file: Option[File] = None
  private var fileStream: Option[OutputStream] = None

  private def target(extra: Int): OutputStream = {
    // The check adds the size about to be written. With a limit of 10 and 8 bytes held, a 3-byte
    // write moves to the file first, so memory never holds more than the limit. Once fileStream is
    // set the check is skipped, so the switch happens at most once.
    if (fileStream.isEmpty && memory.size() + extra > settingsService.workingDirectory.maxOutputBufferSize) {
      val buffer = workingDirectoryService.newBufferFile("output")
      val out = new FileOutputStream(buffer)
      // Held bytes are copied out before the reset, so the file keeps the bytes in the order they
      // were written.
      memory.writeTo(out)
      memory.reset()
      file = Some(buffer)
      fileStream = Some(out)
    }
    fileStream.getOrElse(memory)
  }

  override def write(b: Int): Unit = target(1).write(b)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = target(len).write(b, off, len)

  /**
   * Memory needs no flush or close, so flush and close only act once a file exists.
   */
  override def flush(): Unit = fileStream.foreach(_.flush())

  override def close(): Unit = fileStream.foreach(_.close())

  def persistedFile: Option[File] = file

  /**
   * The bytes written while they are still in memory.
   */
  def inMemoryBytes: Option[Array[Byte]] = if (fileStream.isEmpty) Some(memory.toByteArray) else None

  override def toInputStream(implicit ctx: EvaluationContext): InputStream = {
    file match {
      case Some(buffer) =>
        // The file stream is closed before the file is read back, so nothing should be written
        // after this call.
        close()
        AutoPersistedOutputStream.readBack(buffer, workingDirectoryService, settingsService)
      case None => new ByteArrayInputStream(memory.toByteArray)
    }
  }
}
