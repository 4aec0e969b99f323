/*
 * Reads CSV text into an array of objects, one per data line. The parser splits the text into
 * lines, and the header line, when enabled, supplies the keys. Every value is a string, and each
 * row's location records its line number.
 */
package org.mule.weave.v2.module.core.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.{ArrayValue, KeyValue, ObjectValue, StringValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.CSVDataFormat
import org.mule.weave.v2.module.core.csv.reader.parser.{CSVParser, CSVSettings}
import org.mule.weave.v2.module.reader.{Reader, ReaderHelper, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.parser.location.{DefaultLocationCapable, SimpleLocation}

import scala.collection.mutable.ArrayBuffer

class CSVReader(override val sourceProvider: SourceProvider, override val settings: CSVSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "CSV"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new CSVDataFormat)

  /**
   * Without a header the columns are named column_0, column_1 …; a line longer than the header
   * names its extra columns the same way.
   */
  override protected def doRead(name: String): Value[_] = {
    // The whole source is read as text before parsing starts.
    val parser = new CSVParser(ReaderHelper.readText(sourceProvider), settings)
    // With header on, an empty source gives no names and no rows, so the result is an empty array.
    val names = if (settings.header && parser.hasNext) parser.nextLine() else Seq()
    val rows = ArrayBuffer[Value[_]]()
    // Counts parsed lines from 1 and skips the header, so the first data line is 2; a quoted value
    // that spans line breaks still counts as one line.
    var line = if (settings.header) 2 else 1
    while (parser.hasNext) {
      val location = DefaultLocationCapable(SimpleLocation(s"$name@[$line]"))
      val values = parser.nextLine()
      rows += ObjectValue(values.zipWithIndex.map({
        case (value, i) => KeyValuePair(KeyValue(if (i < names.size) names(i) else s"column_$i"), StringValue(value, location))
      }), location)
      line += 1
    }
    ArrayValue(rows, DefaultLocationCapable(SimpleLocation(name)))
  }
}
