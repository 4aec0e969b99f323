package org.mule.weave.v2.module.pojo

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.pojo.reader.{JavaReader, JavaSourceProvider}
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.reader.{Reader, ReaderHelper, SourceProvider}
import org.mule.weave.v2.module.writer.{TargetProvider, Writer}
import org.mule.weave.v2.parser.module.MimeType

/**
 * Java objects in and out of scripts (`application/java`): hosts hand their bindings in through it
 * and take results out as plain Java maps, lists and values.
 */
class JavaDataFormat extends DataFormat[Settings, Settings] {

  override def name(): String = "java"

  override def label(): String = "Java"

  override val defaultMimeType: MimeType = new MimeType("application", "java")

  override val acceptedMimeTypes: Seq[MimeType] = Seq(defaultMimeType)

  override def fileExtensions: Seq[String] = Seq()

  /**
   * A source of bytes (no Java object) is read as the string it holds.
   */
  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = {
    source match {
      case java: JavaSourceProvider => new JavaReader(java.value, ctx, createReaderSettings())
      case other => new JavaReader(ReaderHelper.readText(other), ctx, createReaderSettings())
    }
  }

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    new JavaWriter(TargetProvider(target).asClassLoader, createWriterSettings())
  }

  override protected def readerSettings(): Settings = new Settings {}

  override protected def writerSettings(): Settings = new Settings {}
}

object JavaDataFormat extends JavaDataFormat
