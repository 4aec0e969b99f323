/*
 * Builds DataWeave readers for input files and writers for an output, choosing each by file
 * extension. buildReaders sends every file through buildReader, which reads an optional sibling
 * properties file for the encoding. It then picks a fixed reader for xml, csv, groovy or json, and
 * otherwise looks the format up in DataFormatManager. buildWriter dispatches on the output
 * extension the same way. Both need an implicit EvaluationContext and throw
 * IllegalArgumentException for an unknown extension.
 */
package org.mule.weave.v2.helper

import groovy.lang.GroovyShell
import org.mule.weave.v2.io.FileHelper

import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.Properties
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.MimeType
import org.mule.weave.v2.module.csv.DefaultCSVDataFormat
import org.mule.weave.v2.module.csv.reader.CSVReader
import org.mule.weave.v2.module.json.reader.JsonReader
import org.mule.weave.v2.module.pojo.reader.JavaReader
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.module.xml.DefaultXmlDataFormat
import org.mule.weave.v2.module.xml.reader.DelegatingXmlReader
import org.mule.weave.v2.module.xml.reader.indexed.IndexedXmlReader

class EngineHelper {

  def additionalFormats: Map[String, DataFormat[_, _]] = Map()

  def buildReaders(inputs: Array[File],
                   defaultEncoding: String = "UTF-8",
                   forceIndexed: Boolean = false)(implicit ctx: EvaluationContext): Map[String, Reader] = {
    // Readers are keyed by base name, so for inputs a.json and a.xml both map to "a" and toMap
    // keeps the later one.
    inputs.map(file => {
      val reader: Reader = buildReader(file, defaultEncoding, forceIndexed)
      (FileHelper.baseName(file), reader)
    }).toMap
  }

  def buildReader(file: File, defaultEncoding: String = "UTF-8", forceIndexed: Boolean = false)(implicit ctx: EvaluationContext): Reader = {
    // The extension keeps its dot, so "in.payload.json" gives ".json"; a name without a dot gives
    // lastIndexOf -1, drop(-1) returns the whole name, and the default case runs.
    val extension = file.getName.drop(file.getName.lastIndexOf('.'))

    // Optional per-input settings (e.g. encoding) live next to the input as <baseName>-config.properties
    val configuration: File = new File(file.getParentFile, FileHelper.baseName(file) + "-config.properties")
    val configurationProperties = new Properties()
    // With no config file the properties stay empty, so getProperty falls back to defaultEncoding.
    if (configuration.exists()) {
      val stream: FileInputStream = new FileInputStream(configuration)
      configurationProperties.load(stream)
      stream.close()
    }
    val encoding = configurationProperties.getProperty("encoding", defaultEncoding)
    extension match {
      case ".xml" =>
        val settings = DefaultXmlDataFormat.createReaderSettings()
        // The settings flag and the reader class both follow forceIndexed.
        settings.indexedReader = forceIndexed
        if (forceIndexed) {
          IndexedXmlReader(new FileInputStream(file), encoding, settings)
        } else {
          DelegatingXmlReader(new FileInputStream(file), encoding, settings)
        }
      case ".csv" =>
        if (forceIndexed) {
          // The indexed CSV path takes the File itself rather than a stream.
          CSVReader(file, encoding, DefaultCSVDataFormat.createReaderSettings())
        } else {
          CSVReader(new FileInputStream(file), encoding, DefaultCSVDataFormat.createReaderSettings())
        }
      case ".groovy" =>
        // The script is run and its result is read as a Java value; encoding is not used here.
        new JavaReader(new GroovyShell().evaluate(file), ctx)
      case ".json" =>
        JsonReader(new FileInputStream(file), encoding, forceIndexed)
      case _ =>
        val maybeFormat = DataFormatManager.byExtension(extension)
        if (maybeFormat.isDefined) {
          val format = maybeFormat.get
          // Charset.forName throws if the configured encoding name is unknown.
          format.reader(SourceProvider(file, Charset.forName(encoding), format.defaultMimeType))
        } else {
          throw new IllegalArgumentException(s"Unable to find reader for extension `${extension}`")
        }
    }
  }

  def buildWriter(outputExtension: String, outputMimeType: Option[MimeType] = None)(implicit ctx: EvaluationContext): Writer = {
    outputExtension match {
      case ".groovy" =>
        // outputMimeType is ignored for Java output.
        JavaWriter(Thread.currentThread().getContextClassLoader)
      case _ =>
        val maybeFormat = DataFormatManager.byExtension(outputExtension)
        if (maybeFormat.isDefined) {
          val format = maybeFormat.get
          // An explicit mime type overrides the format's default.
          format.writer(None, outputMimeType.getOrElse(format.defaultMimeType))
        } else {
          throw new IllegalArgumentException(s"Unable to find writer for extension `${outputExtension}`")
        }
    }
  }
}

/**
 * The companion object lets callers use the helpers without creating an instance.
 */
object EngineHelper extends EngineHelper
