/*
 * Defines the plain-text format: its name, label, `text/plain` MIME type, `.txt` extension, and
 * its reader and writer. The reader loads the whole source as one string value without a location.
 * The writer coerces the value to a string and writes it in the configured charset. The writer is
 * deferred: the format hands over a factory, the target and settings, and the real writer is built
 * on the target's output stream.
 */
package org.mule.weave.v2.module.core.textplain

import java.io.{OutputStream, OutputStreamWriter}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.{StringValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.{Reader, ReaderHelper, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, DeferredWriter, TargetProvider, Writer}
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.parser.module.MimeType

/**
 * Plain text: the input is one string, and the output is the value as a string.
 */
class TextPlainDataFormat extends DataFormat[Settings, TextPlainWriterSettings] {

  override def name(): String = "text"

  override def label(): String = "Text Plain"

  override val defaultMimeType: MimeType = new MimeType("text", "plain")

  /**
   * The default MIME type is the only accepted one.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(defaultMimeType)

  override def fileExtensions: Seq[String] = Seq(".txt")

  /**
   * Each reader gets fresh settings from createReaderSettings.
   */
  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new TextPlainReader(source, createReaderSettings())

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    DeferredWriter((tp: TargetProvider, settings: TextPlainWriterSettings) => new TextPlainWriter(tp.asOutputStream, settings), TargetProvider(target), createWriterSettings())
  }

  /**
   * Reading has no options beyond the base settings.
   */
  override protected def readerSettings(): Settings = new Settings {}

  override protected def writerSettings(): TextPlainWriterSettings = new TextPlainWriterSettings(this)
}

class TextPlainWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings with ConfigurableEncoding

class TextPlainReader(override val sourceProvider: SourceProvider, override val settings: Settings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "TextPlain"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new TextPlainDataFormat)

  /**
   * The entire input becomes a single string; nothing is split or trimmed.
   */
  override protected def doRead(name: String): Value[_] = StringValue(ReaderHelper.readText(sourceProvider), UnknownLocationCapable)
}

class TextPlainWriter(os: OutputStream, val settings: TextPlainWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  private val out = new OutputStreamWriter(os, settings.charset)

  override def result: Any = os

  override def dataFormat: Option[DataFormat[_, _]] = Some(settings.dataFormat)

  /**
   * Anything that is no string is coerced to one, so an object fails with the coercion's message.
   */
  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = out.write(StringType.coerce(value).evaluate.toString)

  /**
   * Needed before the written text reaches the stream; close also closes the stream.
   */
  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()
}
