/*
 * Gathers file utilities for the runtime: finding the JVM temp directory, picking unused temp file
 * names from a shared counter, deleting files in the background or whole directory trees,
 * splitting names into base and extension, and choosing how output streams are wrapped from the
 * working-directory settings. Temp and buffer file names come from createTempFile, which requires
 * the temp directory to exist. deleteAsync runs on a lazily created pool of ten daemon threads, so
 * pending deletions do not keep the JVM alive.
 */
package org.mule.weave.v2.core.io

import java.io.{File, OutputStream}
import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}
import java.util.logging.{Level, Logger}
import java.util.Comparator

import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service.SettingsService
import org.mule.weave.v2.module.reader.FileAutoPersistedOutputStream

import scala.util.Try

object FileHelper {

  private val logger: Logger = Logger.getLogger(FileHelper.getClass.getName)
  /**
   * Shared by every createTempFile call, so concurrent callers draw distinct numbers.
   */
  private val counter = new AtomicLong(1)

  private lazy val scheduler: ExecutorService = Executors.newFixedThreadPool(10, new ThreadFactory {
    private val counter = new AtomicLong(1)

    override def newThread(r: Runnable): Thread = {
      val thread: Thread = new Thread(r, "Weave_File_Deleter_" + counter.getAndIncrement())
      thread.setDaemon(true)
      thread
    }
  })

  def ls(directory: File): Array[File] = {
    // listFiles returns null when the path is not a readable directory; that case becomes an empty
    // array.
    Option(directory.listFiles()).getOrElse(Array[File]())
  }

  def tmpDir(): File = {
    new File(tmpFilePath)
  }

  def tmpFilePath: String = {
    System.getProperty("java.io.tmpdir")
  }

  def createTempFile(prefix: String, suffix: String): File = {
    var n = counter.getAndIncrement
    // Math.abs(Long.MinValue) is still negative, so that one value maps to 0 instead.
    n = (if (n == Long.MinValue) 0
    else Math.abs(n))
    val tmpFile: File = tmpDir()
    if (!tmpFile.exists()) {
      throw new RuntimeException(s"The specified temporary ${
        tmpFile.getAbsolutePath
      } directory does not exits. Please create the directory or provide a different one.")
    }
    var result = new File(tmpFile, prefix + n + suffix)
    // Names already taken by existing files are skipped by drawing further numbers; the file
    // itself is not created here, only its name returned.
    while (result.exists()) {
      n = counter.getAndIncrement
      result = new File(tmpFile, prefix + n + suffix)
    }
    result
  }

  def deleteAsync(tmp: File): Unit = {
    scheduler.submit(new Runnable {
      override def run(): Unit = {
        if (tmp.exists()) {
          val deleted = tmp.delete()
          // A false result while the file is already gone means something else removed it, so no
          // warning is logged.
          if (!deleted && tmp.exists()) {
            logger.log(Level.WARNING, s"Unable to async delete ${
              tmp.getAbsolutePath
            }, it may be locked someone else.")
          }
        }
      }
    })
  }

  /**
    * Deletes a directory
    */
  def deleteDirectory(folder: File): Unit = {
    if (folder.exists()) {
      // Reverse path order puts children before their parent, so each directory is already empty
      // when its own delete runs; Try ignores failures per file.
      val comparator: Comparator[Path] = Comparator.reverseOrder[Path]()
      Files.walk(folder.toPath)
        .sorted(comparator)
        .forEach((f: Path) => Try(f.toFile.delete()))
    }
  }

  def baseName(x: File): String = {
    val fileName = x.getName
    if (x.isDirectory) {
      fileName
    } else {
      baseName(fileName)
    }
  }

  def baseName(fileName: String): String = {
    if (fileName.contains(".")) {
      // Only the last extension is cut: "data.tar.gz" gives "data.tar".
      fileName.substring(0, fileName.lastIndexOf("."))
    } else {
      fileName
    }
  }

  def getExtension(output: File): String = {
    val name = output.getName
    getExtension(name).getOrElse("")
  }

  def getExtension(name: String): Option[String] = {
    if (name.lastIndexOf('.') >= 0) {
      // The result keeps the dot, so "a.json" gives ".json"; without a dot the result is None,
      // which the File overload turns into "".
      Some(name.drop(name.lastIndexOf('.')))
    } else {
      None
    }
  }

  def createBufferFile(name: String) = {
    FileHelper.createTempFile(s"dw-buffer-${name}-", ".tmp")
  }

  def newOutputStreamWrapper(settingsService: SettingsService): OutputStreamWrapper = {
    val maxSize = settingsService.workingDirectory.maxOutputBufferSize
    // Any limit below zero means no limit, so the default wrapper is used.
    if (maxSize > -1) {
      new LimitedOutputStreamWrapper(maxSize, settingsService)
    } else {
      new DefaultOutputStreamWrapper
    }
  }

  def wrapOutputStream(os: OutputStream, settingsService: SettingsService): OutputStream = {
    newOutputStreamWrapper(settingsService).wrap(os)
  }

  def newFileOutputStream(classifier: String, fileService: WorkingDirectoryService, settingsService: SettingsService) = {
    val bufferFile = fileService.newBufferFile(classifier)
    new FileAutoPersistedOutputStream(bufferFile, fileService, settingsService)
  }

}
