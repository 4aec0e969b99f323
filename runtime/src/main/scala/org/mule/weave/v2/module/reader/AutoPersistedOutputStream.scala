package org.mule.weave.v2.module.reader

import java.io._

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
    AutoPersistedOutputStream.readBack(file, fileService, settingsService)
  }
}

object AutoPersistedOutputStream {

  /**
   * The buffer file's content; the file is released once the execution closes the stream.
   */
  def readBack(file: File, fileService: WorkingDirectoryService, settingsService: SettingsService)(implicit ctx: EvaluationContext): InputStream = {
    val in = new FileInputStream(file) {
      override def close(): Unit = {
        super.close()
        fileService.releaseBufferFile(file, !settingsService.workingDirectory.deleteSyncMode)
      }
    }
    ctx.registerCloseable(in)
    in
  }
}
