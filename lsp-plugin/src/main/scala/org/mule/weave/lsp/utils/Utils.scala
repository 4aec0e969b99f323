package org.mule.weave.lsp.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.util.function.Supplier

import org.mule.weave.lsp.services.ClientLogger

import scala.util.Try

object URLUtils {

  /**
    * The file of a `file:` uri; `file:/x` and `file:///x` are the same file.
    */
  def toFile(uri: String): Option[File] = Try(new File(new URI(uri))).toOption.orElse(if (uri.contains(":/")) None else Some(new File(uri)))

  /**
    * The form the client uses: `file:///x`.
    */
  def toLSPUrl(path: String): String = toLSPUrl(new File(path))

  def toLSPUrl(file: File): String = file.getAbsoluteFile.toPath.normalize().toUri.toString

  def normalize(uri: String): String = toFile(uri).map(toLSPUrl).getOrElse(uri)

  def isChildOf(uri: String, folder: File): Boolean = toFile(uri).exists(_.getAbsoluteFile.toPath.normalize().startsWith(folder.getAbsoluteFile.toPath.normalize()))

  def isChildOf(uri: String, parentUri: String): Boolean = toFile(parentUri).exists(isChildOf(uri, _))
}

object VFUtils {

  val DWL_EXTENSION = ".dwl"

  def isDWFile(url: String): Boolean = url.endsWith(DWL_EXTENSION)
}

/**
  * Where the project keeps its tests and the sample data of its scripts.
  */
object WeaveDirectoryUtils {

  val DWTest_FOLDER = "dwtest"

  val DWIT_FOLDER = "dwit"

  val INPUTS_FOLDER = "inputs"

  def inputsFolder(scenarioFolder: File): File = new File(scenarioFolder, INPUTS_FOLDER)
}

/**
  * Sends what a job prints to standard output to the client's log instead (standard output carries the
  * protocol).
  */
object LoggerOutputStream {

  def interceptStdOut[T](logger: ClientLogger, work: Supplier[T]): T = {
    val original = System.out
    val buffer = new ByteArrayOutputStream() {
      override def flush(): Unit = synchronized {
        val text = toString("UTF-8")
        val lines = text.split("\n")
        if (text.endsWith("\n")) {
          lines.foreach(line => logger.logInfo(line))
          reset()
        }
      }
    }
    System.setOut(new PrintStream(buffer, true, "UTF-8"))
    try {
      work.get()
    } finally {
      System.setOut(original)
      val rest = buffer.toString("UTF-8")
      if (rest.nonEmpty) logger.logInfo(rest)
    }
  }
}
