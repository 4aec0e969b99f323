/*
 * Gathers static helpers for temporary and buffer files, their deletion, file-name parsing and
 * output stream wrapping. Buffer file names come from createTempFile, which draws on one shared
 * atomic counter under the JVM temp directory. Deletion can run on a lazily built pool of daemon
 * threads. The working-directory settings decide the output wrapper: a size limit yields a limited
 * wrapper, otherwise a default one. The name helpers treat the last dot as the extension
 * separator.
 */
package org.mule.weave.v2.io

import java.io.{File, OutputStream}
import java.nio.file.{Files, Path}
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{Executors, ThreadFactory}
import java.util.logging.{Level, Logger}
import org.mule.weave.v2.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service.SettingsService
import org.mule.weave.v2.module.reader.FileAutoPersistedOutputStream

import scala.util.Try

object FileHelper {

  private val logger: Logger = Logger.getLogger(this.getClass.getName)

  /**
   * Java's listFiles gives null when the path is not a readable directory; this turns that into an
   * empty array so callers can iterate without a check.
   */
  def ls(directory: File): Array[File] = {
    Option(directory.listFiles).getOrElse(Array.empty)
  }

  def tmpDir(): File = new File(tmpFilePath)

  def tmpFilePath: String = System.getProperty("java.io.tmpdir")

  private val counter = new AtomicLong(1)

  /**
   * Names are prefix, counter value, suffix, so prefix "dw-buffer-x-" with n of 7 gives
   * "dw-buffer-x-7.tmp"; only a name not yet in use is chosen here, the file itself is not
   * created.
   */
  def createTempFile(prefix: String, suffix: String): File = {
    var n = counter.getAndIncrement
    // just in case the counter returns a too big number and it crosses over to negative numbers
    n = if(n == Long.MinValue) 0 else Math.abs(n)

    val tmpFile: File = tmpDir()
    if (!tmpFile.exists()) {
      throw new RuntimeException(s"The specified temporary ${tmpFile.getAbsolutePath} directory does not exits. Please create the directory or provide a different one.")
    }

    // keep taking the next counter value while the candidate file already exists
    var result = new File(tmpFile, s"$prefix$n$suffix")
    while (result.exists()) {
      n = counter.getAndIncrement
      result = new File(tmpFile, s"$prefix$n$suffix")
    }

    result
  }

  /**
   * Built only on the first async delete; its ten threads are daemons, so pending deletions do not
   * keep the JVM alive.
   */
  lazy private val scheduler = Executors.newFixedThreadPool(10, new ThreadFactory {
    private val counter = new AtomicLong(1)

    override def newThread(r: Runnable): Thread = {
      val thread: Thread = new Thread(r, s"Weave_File_Deleter_${counter.getAndDecrement()}")
      thread.setDaemon(true)
      thread
    }
  })

  /**
   * Returns at once; a failed delete is only logged, and only when the file still exists
   * afterwards.
   */
  def deleteAsync(tmp: File): Unit = {
    scheduler.submit(new Runnable {
      override def run(): Unit = {
        if (tmp.exists()) {
          val deleted = tmp.delete()
          if (!deleted && tmp.exists()) {
            logger.log(Level.WARNING, s"Unable to async delete ${tmp.getAbsolutePath}, it may be locked someone else.")
          }
        }
      }
    })
  }

  def deleteDirectory(folder: File): Unit = {
    if (folder.exists()) {
      val comparator = Comparator.reverseOrder[Path]()
      // Reverse path order visits children before their parent, so each directory is already empty
      // when its own delete runs; per-file failures are swallowed by Try.
      Files.walk(folder.toPath)
        .sorted(comparator)
        .forEach((f: Path) => {
          Try(f.toFile.delete())
        })
    }
  }

  def baseName(x: File): String = {
    val fileName: String = x.getName
    if (x.isDirectory) {
      fileName
    } else {
      baseName(fileName)
    }
  }

  /**
   * Cuts at the last dot, so "report.tar.gz" gives "report.tar", and a name with no dot is
   * returned whole.
   */
  def baseName(fileName: String): String = {
    if (fileName.contains(".")) {
      fileName.substring(0, fileName.lastIndexOf("."))
    } else {
      fileName
    }
  }

  def getExtension(output: File): String = {
    val name: String = output.getName
    getExtension(name).getOrElse("")
  }

  /**
   * The result keeps the dot, so "a.json" gives Some(".json"), while a name with no dot gives
   * None.
   */
  def getExtension(name: String): Option[String] = {
    if (name.lastIndexOf('.') >= 0) {
      Some(name.drop(name.lastIndexOf('.')))
    } else {
      None
    }
  }

  /**
    * Should be used to create buffer files.
    */
  def createBufferFile(name: String): File = {
    createTempFile(s"dw-buffer-${name}-", ".tmp")
  }

  def newOutputStreamWrapper(settingsService: SettingsService): OutputStreamWrapper = {
    val fileService = settingsService.workingDirectory
    val maxSize = fileService.maxOutputBufferSize
    // A maxOutputBufferSize of -1 means no limit and picks the default wrapper; any value from 0
    // up yields a limited one.
    if (maxSize > -1) {
      new LimitedOutputStreamWrapper(maxSize = maxSize, settingsService = settingsService)
    } else {
      new DefaultOutputStreamWrapper()
    }
  }

  def wrapOutputStream(os: OutputStream, settingsService: SettingsService): OutputStream = {
    newOutputStreamWrapper(settingsService).wrap(os)
  }

  def newFileOutputStream(classifier: String, fileService: WorkingDirectoryService, settingsService: SettingsService): FileAutoPersistedOutputStream = {
    val bufferFile: File = fileService.newBufferFile(classifier)
    new FileAutoPersistedOutputStream(bufferFile, fileService, settingsService)
  }

}
