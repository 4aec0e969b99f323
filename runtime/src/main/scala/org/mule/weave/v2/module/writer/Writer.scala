package org.mule.weave.v2.module.writer

import java.io.{File, FileOutputStream, OutputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.{ConfigurableReaderWriter, DataFormat}
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, OptionalStringModuleOption, Settings}
import org.mule.weave.v2.module.reader.DefaultAutoPersistedOutputStream
import org.mule.weave.v2.parser.location.{LocationCapable, UnknownLocation}

/**
 * Writes a value into its target. Options are set (`setOption`) before `startDocument`; `result`
 * is what was written to (the output stream, or the object built for the Java format).
 */
trait Writer extends ConfigurableReaderWriter with AutoCloseable {

  def result: Any

  def dataFormat: Option[DataFormat[_, _]]

  def startDocument(location: LocationCapable): Unit = {}

  def endDocument(location: LocationCapable): Unit = {
    doEndDocument(location)
    flush()
  }

  protected def doEndDocument(location: LocationCapable): Unit = {}

  def writeValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = doWriteValue(value)

  protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit

  /**
   * A namespace the script declared (`ns x http://…`); only formats with namespaces use it.
   */
  def defineNamespace(location: LocationCapable, prefix: String, uri: String): Unit = {}

  def flush(): Unit = {}

  override def close(): Unit = {}
}

/**
 * Builds the format's writer only when writing starts, so the options set on this one (into the
 * shared settings) are all known by then.
 */
class DeferredWriter[S <: Settings](factory: (TargetProvider, S) => Writer, targetProvider: TargetProvider, val settings: S) extends Writer {

  private var delegate: Writer = _

  private def writer: Writer = {
    if (delegate == null) {
      delegate = factory(targetProvider, settings)
    }
    delegate
  }

  override def result: Any = writer.result

  override def dataFormat: Option[DataFormat[_, _]] = writer.dataFormat

  override def startDocument(location: LocationCapable): Unit = writer.startDocument(location)

  override def endDocument(location: LocationCapable): Unit = writer.endDocument(location)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = writer.writeValue(value)

  override def defineNamespace(location: LocationCapable, prefix: String, uri: String): Unit = writer.defineNamespace(location, prefix, uri)

  override def flush(): Unit = if (delegate != null) delegate.flush()

  override def close(): Unit = if (delegate != null) delegate.close()
}

object DeferredWriter {
  def apply[S <: Settings](factory: (TargetProvider, S) => Writer, targetProvider: TargetProvider, settings: S): DeferredWriter[S] = new DeferredWriter[S](factory, targetProvider, settings)
}

class FileTargetProvider(file: File) extends TargetProvider {
  override def asOutputStream(implicit ctx: EvaluationContext): OutputStream = new FileOutputStream(file)
}

class OutputStreamTargetProvider(os: OutputStream) extends TargetProvider {
  override def asOutputStream(implicit ctx: EvaluationContext): OutputStream = os
}

class ClassLoaderTargetProvider(loader: ClassLoader) extends TargetProvider {
  override def asClassLoader(implicit ctx: EvaluationContext): ClassLoader = loader
}

/**
 * No target given: text and binary formats write into memory, or a buffer file once large (the
 * writer's result, read back with `toInputStream`); the Java format loads classes from the
 * thread's class loader.
 */
class DefaultTargetProvider() extends TargetProvider {
  override def asOutputStream(implicit ctx: EvaluationContext): OutputStream = {
    val services = ctx.serviceManager
    new DefaultAutoPersistedOutputStream(services.workingDirectoryService, services.memoryService, services.settingsService)
  }

  override def asClassLoader(implicit ctx: EvaluationContext): ClassLoader = Thread.currentThread().getContextClassLoader
}

/**
 * The `encoding` writer option. Without it the format's default charset is used, then the
 * runtime's.
 */
trait ConfigurableEncoding extends Settings {

  def dataFormat: DataFormat[_, _]

  var encoding: Option[String] = None

  def charset(implicit ctx: EvaluationContext): Charset = {
    encoding.map(name => {
      try {
        Charset.forName(name)
      } catch {
        case _: IllegalArgumentException => throw new UnsupportedCharsetException(UnknownLocation, name)
      }
    }).orElse(dataFormat.defaultCharset).getOrElse(ctx.serviceManager.charsetProviderService.defaultCharset())
  }

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + OptionalStringModuleOption(DataFormat.ENCODING_OPTION, descriptionText = "The charset the output is encoded in.")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case DataFormat.ENCODING_OPTION => encoding = value.asInstanceOf[Option[String]]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

trait IndentableWriter extends Settings {

  var indent: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + BooleanModuleOption("indent", defaultValue = true, descriptionText = "Whether the output is indented over several lines.")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "indent" => indent = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * The `skipNullOn` writer option: where null values are left out of the output. Each format
 * lists the places it knows.
 */
trait ConfigurableSkipNullWriter extends Settings {

  var skipNullOn: Option[String] = None

  def possibleToSkipNullsOn: List[String]

  def skipOnNullDescriptionUrl: String = ""

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + OptionalStringModuleOption("skipNullOn", possibleValues = possibleToSkipNullsOn.toSet, descriptionText = "Where null values are left out of the output.", documentationUrl = skipOnNullDescriptionUrl)
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "skipNullOn" => skipNullOn = value.asInstanceOf[Option[String]]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}
