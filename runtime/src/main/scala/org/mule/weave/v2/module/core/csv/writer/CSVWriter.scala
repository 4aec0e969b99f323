/*
 * Turns a value into delimited text. One object, or an array whose elements are coerced to
 * objects, becomes a list of rows. The first row's keys can make the header, and each row's values
 * are turned to text, quoted where needed and joined by the separator. Everything goes through one
 * character writer in the settings' charset, so flush or close must follow before all bytes reach
 * the stream.
 */
package org.mule.weave.v2.module.core.csv.writer

import java.io.{OutputStream, OutputStreamWriter}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.types.{ArrayType, ObjectType, StringType}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.reader.parser.CSVSettings
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, Writer}

class CSVWriterSettings(val dataFormat: DataFormat[_, _]) extends CSVSettings with ConfigurableEncoding

/**
 * Writes an array of objects (or one object) as lines; the first object's field names make the
 * header.
 */
class CSVWriter(os: OutputStream, val settings: CSVWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  private val out = new OutputStreamWriter(os, settings.charset)

  override def result: Any = os

  override def dataFormat: Option[DataFormat[_, _]] = Some(settings.dataFormat)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    val rows: Seq[ObjectSeq] = value.evaluate match {
      case obj: ObjectSeq => Seq(obj)
      // Any other value is coerced to an array and each element to an object, so an element that
      // is no object fails in coercion rather than being skipped.
      case _ => ArrayType.coerce(value).evaluate.toIterator().map(row => ObjectType.coerce(row).evaluate).toList
    }
    // Empty input writes nothing, not even a header. Each later row writes its own values in its
    // own field order; only the first row names the header.
    rows.headOption.foreach(first => {
      if (settings.header) writeLine(first.toIterator().map(_._1.evaluate.name).toList)
      rows.foreach(row => writeLine(row.toIterator().map(kvp => text(kvp._2)).toList))
    })
  }

  private def text(value: Value[_])(implicit ctx: EvaluationContext): String = {
    value.evaluate match {
      // A null field becomes an empty cell.
      case null => ""
      case _ => StringType.coerce(value).evaluate.toString
    }
  }

  private def writeLine(values: Seq[String]): Unit = {
    out.write(values.map(quoted).mkString(settings.separator.toString))
    out.write('\n')
  }

  /**
   * Only a value holding the separator, the quote or a line break is quoted.
   */
  private def quoted(value: String): String = {
    val needsQuotes = value.exists(c => c == settings.separator || c == settings.quote || c == '\n' || c == '\r')
    if (needsQuotes) {
      val q = settings.quote.toString
      // Each quote inside is prefixed with the escape character: with quote `"` and escape `\`,
      // the value a"b is written as "a\"b".
      q + value.replace(q, settings.escape.toString + q) + q
    } else {
      value
    }
  }

  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()
}
