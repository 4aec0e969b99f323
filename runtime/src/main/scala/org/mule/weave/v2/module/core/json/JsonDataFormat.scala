/*
 * Registers JSON as a data format by tying its mime types and the .json extension to a JsonReader
 * built from a source, and to a DeferredWriter that builds a JsonWriter from a target provider and
 * settings. Reader settings are created fresh on each call, while writer settings receive this
 * format instance. DefaultJsonDataFormat is a shared instance with these defaults.
 */
package org.mule.weave.v2.module.core.json

import java.nio.charset.Charset
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.json.reader.{JsonReader, JsonSettings}
import org.mule.weave.v2.module.core.json.writer.{JsonWriter, JsonWriterSettings}
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}
import org.mule.weave.v2.parser.module.MimeType

class JsonDataFormat extends DataFormat[JsonSettings, JsonWriterSettings] {

  override def label(): String = "JSON"

  override def defaultCharset: Option[Charset] = Option(Charset.forName("UTF-8"))

  override def name(): String = "json"

  override def writer(target: Option[Any], outputMimeType: MimeType = defaultMimeType)(implicit ctx: EvaluationContext): DeferredWriter[JsonWriterSettings] = {
    // JsonWriter is passed as a function, so it is created only when the DeferredWriter calls it
    // with the wrapped target and the settings.
    DeferredWriter[JsonWriterSettings]((targetProvider: TargetProvider, settings: JsonWriterSettings) => JsonWriter(targetProvider, settings), TargetProvider(target), createWriterSettings())
  }

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): JsonReader = JsonReader(source)

  override val defaultMimeType: MimeType = new MimeType("application", "json")
  override val acceptedMimeTypes: Seq[MimeType] = Seq(new MimeType("*", "json"), new MimeType("*", "*+json"))

  override def fileExtensions: Seq[String] = Seq(".json")

  override def readerSettings(): JsonSettings = new JsonSettings()

  override def writerSettings(): JsonWriterSettings = new JsonWriterSettings(this)
}

object DefaultJsonDataFormat extends JsonDataFormat
