/*
 * Reads and writes YAML by converting between SnakeYAML's Java structures and the language's
 * values. YamlReader loads every document in the source, turns the list of documents, or the only
 * document, into a value through JavaValue, and reports parse errors with a one-based line and
 * column. YamlWriter goes the other way: JavaWriter.toJava turns the value into Java maps, lists
 * and scalars, plain() rewrites dates as text, and SnakeYAML dumps the result in block style into
 * a writer over the target stream.
 */
package org.mule.weave.v2.module.core.yaml

import java.io.{InputStreamReader, OutputStream, OutputStreamWriter}
import java.time.temporal.TemporalAccessor
import java.util

import org.mule.weave.v2.core.exception.ReaderException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.coercion.TemporalCoercer
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, DeferredWriter, TargetProvider, Writer}
import org.mule.weave.v2.parser.location.{Location, SimpleLocation}
import org.mule.weave.v2.parser.module.MimeType
import org.yaml.snakeyaml.error.MarkedYAMLException
import org.yaml.snakeyaml.{DumperOptions, LoaderOptions, Yaml}
import org.yaml.snakeyaml.constructor.SafeConstructor

import scala.collection.JavaConverters._

/**
 * YAML through SnakeYAML: a document is loaded into Java maps, lists and scalars and those become
 * values as the Java format makes them; writing goes the other way.
 */
class YamlDataFormat extends DataFormat[Settings, YamlWriterSettings] {

  override def name(): String = "yaml"

  override def label(): String = "YAML"

  override val defaultMimeType: MimeType = new MimeType("application", "yaml")

  override val acceptedMimeTypes: Seq[MimeType] = Seq(new MimeType("*", "yaml"), new MimeType("*", "x-yaml"))

  override def fileExtensions: Seq[String] = Seq(".yaml", ".yml")

  /**
   * The reader settings are a bare Settings, so YAML reading has no options of its own.
   */
  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new YamlReader(source, createReaderSettings())

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    // The YamlWriter is created from a factory that receives the target provider and the writer
    // settings, so its output stream is taken from tp when the factory runs.
    DeferredWriter((tp: TargetProvider, settings: YamlWriterSettings) => new YamlWriter(tp.asOutputStream, settings), TargetProvider(target), createWriterSettings())
  }

  override protected def readerSettings(): Settings = new Settings {}

  override protected def writerSettings(): YamlWriterSettings = new YamlWriterSettings(this)
}

/**
 * Only the encoding option is configurable; it decides the charset YamlWriter writes in.
 */
class YamlWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings with ConfigurableEncoding

class YamlReaderException(val message: String, val location: Location) extends RuntimeException with ReaderException

class YamlReader(override val sourceProvider: SourceProvider, override val settings: Settings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Yaml"

  /**
   * Each call builds a fresh YamlDataFormat instead of sharing one instance.
   */
  override def dataFormat: Option[DataFormat[_, _]] = Some(new YamlDataFormat)

  /**
   * Several documents (`---`) read as an array of them; one document as itself.
   */
  override protected def doRead(name: String): Value[_] = {
    // SafeConstructor builds only standard YAML types (maps, lists, strings, numbers, booleans,
    // timestamps), never Java classes named by tags.
    val yaml = new Yaml(new SafeConstructor(new LoaderOptions()))
    val in = new InputStreamReader(sourceProvider.asInputStream, sourceProvider.charset)
    try {
      // The list is fully loaded here, so every document is parsed before any value is built.
      val documents = yaml.loadAll(in).asScala.toList
      // Input of exactly one document yields that document itself, while input with no documents
      // yields an empty list and so reads as an empty array.
      JavaValue(if (documents.size == 1) documents.head else documents, name)
    } catch {
      case e: MarkedYAMLException =>
        val mark = e.getProblemMark
        throw new YamlReaderException(e.getProblem, SimpleLocation(s"$name@[${mark.getLine + 1}:${mark.getColumn + 1}]"))
    } finally {
      // Closing the InputStreamReader also closes the source's stream, on success and on failure
      // alike.
      in.close()
    }
  }
}

class YamlWriter(os: OutputStream, val settings: YamlWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  /**
   * All text goes through this encoding writer, so flush and close must act on it rather than on
   * os.
   */
  private val out = new OutputStreamWriter(os, settings.charset)

  /**
   * The result is the target stream itself, not the YAML text.
   */
  override def result: Any = os

  override def dataFormat: Option[DataFormat[_, _]] = Some(settings.dataFormat)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    val options = new DumperOptions()
    // In block style nested maps and lists are written one entry per indented line instead of
    // inline.
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
    new Yaml(options).dump(plain(JavaWriter.toJava(value)), out)
  }

  /**
   * SnakeYAML writes only its own scalar types without tags, so dates go out as their ISO text.
   */
  private def plain(value: Any): Any = value match {
    // A LinkedHashMap keeps the field order that JavaWriter produced; keys are copied unchanged
    // and only values are rewritten.
    case map: util.Map[_, _] =>
      val result = new util.LinkedHashMap[Any, Any]()
      map.asScala.foreach(e => result.put(e._1, plain(e._2)))
      result
    case list: util.List[_] =>
      val result = new util.ArrayList[Any]()
      list.asScala.foreach(v => result.add(plain(v)))
      result
    // JavaWriter returns ZonedDateTime values untouched, so they reach this case and are converted
    // to text here.
    case t: TemporalAccessor => TemporalCoercer.text(t)
    // Strings, numbers, booleans and nulls pass through as SnakeYAML already writes them.
    case other => other
  }

  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()
}
