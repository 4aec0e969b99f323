package org.mule.weave.v2.module

import _root_.java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.option.{ ModuleOption, Settings, SettingsDefinition }
import org.mule.weave.v2.module.reader.{ Reader, SourceProvider }
import org.mule.weave.v2.module.writer.Writer

import scala.io.Source

trait DataFormat[ReaderSettings <: Settings, WriterSettings <: Settings] {

  /**
   * These are lazy so the abstract readerSettings() and writerSettings() are not called while the
   * trait is still initialising. Each builds one instance only to read its option list.
   */
  private lazy val readerSettingsDefinition = new SettingsDefinition(readerSettings().loadSettingsOptions())
  private lazy val writerSettingsDefinition = new SettingsDefinition(writerSettings().loadSettingsOptions())

  /**
   * Optional way to attach Docs to the Module. Useful for
   * data formats and other constructs.
   */
  def docs(): String = {
    // For a format named json this loads data-format/json/docs.asciidoc. A missing resource yields
    // an empty string.
    DataFormat.docsFromResource(s"data-format/${this.name()}/docs.asciidoc")
  }

  def binaryFormat: Boolean = false

  /**
   * Name of the format
   */
  def name(): String

  // The name shown to users (e.g. "JSON"); formats override it.
  def label(): String = name()

  /**
   * The default mime type to encode the output
   */
  val defaultMimeType: MimeType

  /**
   * Which are the mime types that this writer can accept
   */
  val acceptedMimeTypes: Seq[MimeType]

  /**
   * Checks if a format accepts a given mime type
   *
   * @param mime the mime type to check
   * @return true if any accepted mime type includes it
   */
  def acceptsMimeType(mime: MimeType): Boolean = {
    // If acceptedMimeTypes is empty, no mime type is ever accepted.
    acceptedMimeTypes.exists(_.includes(mime))
  }

  /**
   * Creates a new Reader.
   *
   * @param source The content source to read from
   * @return A reader to read from the <code>source</code>; a reader need not be thread safe.
   */
  def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader

  /**
   * Creates a new Writer to write into the given
   * target.
   *
   * @param target           the target to write to
   * @param outputMimeType   the output mimetype
   * @return A Writer.
   */
  def writer(target: Option[Any], outputMimeType: MimeType = this.defaultMimeType)(implicit ctx: EvaluationContext): Writer

  /**
   * Reader Options definition
   *
   * @return A Map with the definition of the module options
   */
  def readerOptions(): Map[String, ModuleOption] = readerSettingsDefinition.definition

  /**
   * Writer Options definition
   *
   * @return A Map with the definition of the module options
   */
  def writerOptions(): Map[String, ModuleOption] = writerSettingsDefinition.definition

  /**
   * Each call makes a fresh settings object and initialises it from the shared definition. Callers
   * therefore never share mutable settings.
   */
  def createReaderSettings(): ReaderSettings = {
    val settings = readerSettings()
    settings.initSettings(readerSettingsDefinition)
    settings
  }

  def createWriterSettings(): WriterSettings = {
    val settings = writerSettings()
    settings.initSettings(writerSettingsDefinition)
    settings
  }

  protected def writerSettings(): WriterSettings

  protected def readerSettings(): ReaderSettings

  def fileExtensions: Seq[String]

  def defaultCharset : Option[Charset] = None

}

object DataFormat {

  val ENCODING_OPTION = "encoding"

  def docsFromResource(path: String): String = {
    val inputStream = getClass.getClassLoader.getResourceAsStream(path)
    // getResourceAsStream returns null when the resource is absent, and that case falls through to
    // an empty string.
    if (inputStream != null) {
      val source = Source.fromInputStream(inputStream, "UTF-8")
      try {
        source.mkString
      } finally {
        // Closing in finally releases the stream even if reading fails.
        source.close()
      }
    } else {
      ""
    }
  }

}
