package org.mule.weave.v2.module.reader

import java.io.{ByteArrayInputStream, File, FileInputStream, InputStream}
import java.nio.charset.{Charset, StandardCharsets}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.{ConfigurableReaderWriter, DataFormat}
import org.mule.weave.v2.parser.module.MimeType

/**
 * Reads one input of a script into a value. Options are set (`setOption`) before `read`.
 */
trait Reader extends ConfigurableReaderWriter with AutoCloseable {

  def getName(): String

  def dataFormat: Option[DataFormat[_, _]]

  /**
   * @param name the name the value gets in the script (`payload`, `vars` …), used in messages
   */
  def read(name: String): Value[_] = doRead(name)

  protected def doRead(name: String): Value[_]

  override def close(): Unit = {}
}

/**
 * A reader whose content comes from a source provider; closing the reader closes the source.
 */
trait SourceProviderAwareReader extends Reader {

  def sourceProvider: SourceProvider

  override def close(): Unit = sourceProvider.close()
}

/**
 * Where a reader's bytes come from, with the charset to decode them in.
 */
trait SourceProvider extends AutoCloseable {

  def asInputStream(implicit ctx: EvaluationContext): InputStream

  def charset: Charset

  def mimeType: Option[MimeType] = None

  override def close(): Unit = {}
}

class StringSourceProvider(content: String, override val mimeType: Option[MimeType] = None) extends SourceProvider {
  override def charset: Charset = StandardCharsets.UTF_8

  override def asInputStream(implicit ctx: EvaluationContext): InputStream = new ByteArrayInputStream(content.getBytes(charset))
}

class InputStreamSourceProvider(is: InputStream, override val charset: Charset, override val mimeType: Option[MimeType] = None) extends SourceProvider {
  override def asInputStream(implicit ctx: EvaluationContext): InputStream = is

  override def close(): Unit = is.close()
}

/**
 * Each call opens the file anew; the context closes the streams once the execution ends.
 */
class FileSourceProvider(file: File, override val charset: Charset, override val mimeType: Option[MimeType] = None) extends SourceProvider {
  override def asInputStream(implicit ctx: EvaluationContext): InputStream = {
    val is = new FileInputStream(file)
    ctx.registerCloseable(is)
    is
  }
}

object SourceProvider {

  def apply(content: String): SourceProvider = new StringSourceProvider(content)

  def apply(is: InputStream, charset: Charset): SourceProvider = new InputStreamSourceProvider(is, charset)

  def apply(is: InputStream, charset: Charset, mimeType: MimeType): SourceProvider = new InputStreamSourceProvider(is, charset, Option(mimeType))

  def apply(file: File, charset: Charset): SourceProvider = new FileSourceProvider(file, charset)

  def apply(file: File, charset: Charset, mimeType: MimeType): SourceProvider = new FileSourceProvider(file, charset, Option(mimeType))
}
