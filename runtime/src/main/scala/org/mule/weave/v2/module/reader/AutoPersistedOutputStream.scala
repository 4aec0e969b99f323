package org.mule.weave.v2.module.reader

import java.io._

import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.SettingsService

/**
 * Where a writer puts its output when the host gave no target: read back with `toInputStream` once
 * written.
 */
trait AutoPersistedOutputStream extends OutputStream {
  def toInputStream(implicit ctx: EvaluationContext): InputStream
}

/**
 * Writes into a buffer file of the working directory; the file is released once the execution
 * closes the stream read from it.
 */
class FileAutoPersistedOutputStream(file: File, fileService: WorkingDirectoryService, settingsService: SettingsService) extends AutoPersistedOutputStream {

  private val out = new BufferedOutputStream(new FileOutputStream(file))

  override def write(b: Int): Unit = out.write(b)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = out.write(b, off, len)

  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()

  override def toInputStream(implicit ctx: EvaluationContext): InputStream = {
    out.close()
    val in = new FileInputStream(file) {
      override def close(): Unit = {
        super.close()
        fileService.releaseBufferFile(file, settingsService.workingDirectory.deleteSyncMode)
      }
    }
    ctx.registerCloseable(in)
    in
  }
}

/**
 * Keeps the output in memory up to `maxOutputBufferSize` bytes and moves it to a buffer file past
 * that, so a large output does not fill the heap.
 */
class DefaultAutoPersistedOutputStream(fileService: WorkingDirectoryService, memoryService: MemoryService, settingsService: SettingsService) extends AutoPersistedOutputStream {

  private val memory = new ByteArrayOutputStream()
  private var file: FileAutoPersistedOutputStream = _

  private def target(extra: Int): OutputStream = {
    if (file == null && memory.size() + extra > settingsService.workingDirectory.maxOutputBufferSize) {
      file = new FileAutoPersistedOutputStream(fileService.newBufferFile("output"), fileService, settingsService)
      memory.writeTo(file)
      memory.reset()
    }
    if (file != null) file else memory
  }

  override def write(b: Int): Unit = target(1).write(b)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = target(len).write(b, off, len)

  override def flush(): Unit = if (file != null) file.flush()

  override def close(): Unit = if (file != null) file.close()

  override def toInputStream(implicit ctx: EvaluationContext): InputStream = {
    if (file != null) file.toInputStream else new ByteArrayInputStream(memory.toByteArray)
  }
}
