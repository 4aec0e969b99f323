/*
 * Serializes values to JSON text through a character writer in the settings' charset, walking
 * objects and arrays recursively with their nesting depth. Null fields and null elements can be
 * dropped according to the skip-null settings, with `everywhere` covering both. With indentation
 * on, each member starts a new line two spaces deeper than its bracket. Keys and all scalars other
 * than numbers and booleans pass through one string escaper.
 */
package org.mule.weave.v2.module.core.json.writer

import java.io.{OutputStream, OutputStreamWriter}
import java.time.temporal.TemporalAccessor
import java.util.Base64

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.coercion.TemporalCoercer
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, ConfigurableSkipNullWriter, IndentableWriter, TargetProvider, Writer}

class JsonWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings with ConfigurableEncoding with IndentableWriter with ConfigurableSkipNullWriter {

  /**
   * The places a skip-null setting may name.
   */
  override def possibleToSkipNullsOn: List[String] = List(JsonWriter.SKIP_NULL_ON_ARRAYS, JsonWriter.SKIP_NULL_ON_OBJECTS, JsonWriter.SKIP_NULL_ON_EVERYWHERE)
}

/**
 * Writes values as JSON text: keys are the local names, dates and other scalars their text,
 * binaries Base64.
 */
class JsonWriter(os: OutputStream, val settings: JsonWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  import JsonWriter._

  private val out = new OutputStreamWriter(os, settings.charset)

  private def skipNullIn(place: String): Boolean = settings.skipNullOn.exists(s => s == place || s == SKIP_NULL_ON_EVERYWHERE)

  override def result: Any = os

  override def dataFormat: Option[DataFormat[_, _]] = Some(settings.dataFormat)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = write(value, 0)

  private def newLine(depth: Int): Unit = {
    if (settings.indent) {
      out.write('\n')
      var i = 0
      while (i < depth) {
        out.write("  ")
        i += 1
      }
    }
  }

  private def write(value: Value[_], depth: Int): Unit = {
    value.evaluate match {
      case null => out.write("null")
      case obj: ObjectSeq =>
        // Filtering happens before the emptiness check, so an object whose fields are all skipped
        // nulls writes {}.
        val fields = obj.toIterator().filter(kvp => !(skipNullIn(SKIP_NULL_ON_OBJECTS) && kvp._2.evaluate == null)).toList
        if (fields.isEmpty) {
          out.write("{}")
        } else {
          out.write('{')
          fields.zipWithIndex.foreach({
            case (kvp, i) =>
              if (i > 0) out.write(',')
              // Indented, {"a":1} becomes "{", a newline, two spaces, "a": 1, a newline and "}" at
              // the outer depth.
              newLine(depth + 1)
              writeString(kvp._1.evaluate.name)
              out.write(if (settings.indent) ": " else ":")
              write(kvp._2, depth + 1)
          })
          newLine(depth)
          out.write('}')
        }
      case arr: ArraySeq =>
        val items = arr.toIterator().filter(v => !(skipNullIn(SKIP_NULL_ON_ARRAYS) && v.evaluate == null)).toList
        if (items.isEmpty) {
          out.write("[]")
        } else {
          out.write('[')
          items.zipWithIndex.foreach({
            case (item, i) =>
              if (i > 0) out.write(',')
              newLine(depth + 1)
              write(item, depth + 1)
          })
          newLine(depth)
          out.write(']')
        }
      // Numbers and booleans are written bare, not quoted.
      case n: Number => out.write(n.toString)
      case b: Boolean => out.write(b.toString)
      // Binary content is written as a Base64 string.
      case bytes: Array[Byte] => writeString(Base64.getEncoder.encodeToString(bytes))
      case temporal: TemporalAccessor => writeString(TemporalCoercer.text(temporal))
      // Any other value is written as its text in quotes.
      case other => writeString(String.valueOf(other))
    }
  }

  private def writeString(str: String): Unit = {
    out.write('"')
    str.foreach {
      case '"' => out.write("\\\"")
      case '\\' => out.write("\\\\")
      case '\n' => out.write("\\n")
      case '\r' => out.write("\\r")
      case '\t' => out.write("\\t")
      case '\b' => out.write("\\b")
      case '\f' => out.write("\\f")
      case c if c < ' ' => out.write("\\u%04x".format(c.toInt))
      case c => out.write(c)
    }
    out.write('"')
  }

  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()
}

object JsonWriter {
  val SKIP_NULL_ON_ARRAYS = "arrays"
  val SKIP_NULL_ON_OBJECTS = "objects"
  val SKIP_NULL_ON_EVERYWHERE = "everywhere"

  /**
   * Writes to the target's output stream.
   */
  def apply(targetProvider: TargetProvider, settings: JsonWriterSettings)(implicit ctx: EvaluationContext): JsonWriter = new JsonWriter(targetProvider.asOutputStream, settings)
}
