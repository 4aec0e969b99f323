/*
 * Registers CSV as a data format. It gives the name, the MIME types and the .csv extension, builds
 * a CSVReader over a source, and wraps a CSVWriter in a DeferredWriter for a target;
 * readerSettings and writerSettings create a new settings object on each call.
 */
package org.mule.weave.v2.module.core.csv

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.reader.CSVReader
import org.mule.weave.v2.module.core.csv.reader.parser.CSVSettings
import org.mule.weave.v2.module.core.csv.writer.{CSVWriter, CSVWriterSettings}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider, Writer}
import org.mule.weave.v2.parser.module.MimeType

/**
 * Comma (or other character) separated rows: an array of objects, one per row, keyed by the
 * header's column names.
 */
class CSVDataFormat extends DataFormat[CSVSettings, CSVWriterSettings] {

  override def name(): String = "csv"

  override def label(): String = "CSV"

  override val defaultMimeType: MimeType = new MimeType("application", "csv")

  /**
   * The wildcard type accepts any MIME type whose subtype is csv, such as text/csv.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(new MimeType("*", "csv"))

  override def fileExtensions: Seq[String] = Seq(".csv")

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new CSVReader(source, createReaderSettings())

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    // Passes a function instead of a writer: the CSVWriter is built on the output stream from the
    // target provider, with the settings handed to that function.
    DeferredWriter((tp: TargetProvider, settings: CSVWriterSettings) => new CSVWriter(tp.asOutputStream, settings), TargetProvider(target), createWriterSettings())
  }

  override protected def readerSettings(): CSVSettings = new CSVSettings

  override protected def writerSettings(): CSVWriterSettings = new CSVWriterSettings(this)
}

object DefaultCSVDataFormat extends CSVDataFormat
