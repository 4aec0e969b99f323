/*
 * Reads the runtime's tunables from a RuntimeSettings, which by default is the JVM system
 * properties. A SettingsReader prefixes each name with a fixed namespace and its group, then
 * parses the string or falls back to a default. DefaultSettingsService creates each group lazily
 * on first access. Each group's values are read once when it is constructed, so later property
 * changes are not seen by an already created group.
 */
package org.mule.weave.v2.model.service

/**
 * Where a setting's value comes from: by default the JVM's system properties.
 */
trait RuntimeSettings {
  def getProperty(name: String): Option[String]
}

class SystemPropertiesSettings extends RuntimeSettings {
  /**
   * Option turns the null that System.getProperty gives for an unset property into None.
   */
  override def getProperty(name: String): Option[String] = Option(System.getProperty(name))
}

/**
 * The runtime's tunables, grouped as their callers read them (`settingsService.memory.bufferSize`).
 * Each is read once, from `com.garletia.dw.<group>.<name>` or its default.
 */
trait SettingsService {
  def memory: MemorySettings

  def telemetry: TelemetrySettings

  def workingDirectory: WorkingDirectorySettings

  def java: JavaSettings

  def xmlReader: XmlReaderSettings

  def xmlWriter: XmlWriterSettings
}

class SettingsReader(settings: RuntimeSettings, group: String) {
  /**
   * The key is the fixed prefix, then the group, then the name, so "bufferSize" in group "memory"
   * ends in `.memory.bufferSize`.
   */
  private def get(name: String): Option[String] = settings.getProperty(s"com.garletia.dw.$group.$name")

  /**
   * The value is trimmed before parsing, so " 42 " reads as 42. A malformed number throws instead
   * of falling back to the default.
   */
  def int(name: String, default: Int): Int = get(name).map(_.trim.toInt).getOrElse(default)

  def double(name: String, default: Double): Double = get(name).map(_.trim.toDouble).getOrElse(default)

  /**
   * Only "true" or "false", in any case, parse. Any other present value throws rather than using
   * the default.
   */
  def bool(name: String, default: Boolean): Boolean = get(name).map(_.trim.toBoolean).getOrElse(default)
}

class MemorySettings(r: SettingsReader) {
  /**
   * 1536 * 1024 = 1,572,864.
   */
  val bufferSize: Int = r.int("bufferSize", 1536 * 1024)
  /**
   * Ten times bufferSize's default: 15,728,640, which still fits in an Int.
   */
  val maxMemoryAllocation: Int = r.int("maxMemoryAllocation", 1536 * 1024 * 10)
  val memoryPoolSize: Int = r.int("memoryPoolSize", 60)
  val heapMemoryPoolSize: Int = r.int("heapMemoryPoolSize", 60)
  /**
   * 8 * 1024 = 8192.
   */
  val heapMemoryBaseByteBufferSize: Int = r.int("heapMemoryBaseByteBufferSize", 8 * 1024)
  val heapMemoryGrowthFactor: Double = r.double("heapMemoryGrowthFactor", 2.0)
  val disableDirectBuffer: Boolean = r.bool("disableDirectBuffer", false)
}

class TelemetrySettings(r: SettingsReader) {
  val enabled: Boolean = r.bool("enabled", false)
  val memory: Boolean = r.bool("memory", false)
}

class WorkingDirectorySettings(r: SettingsReader) {
  val deleteSyncMode: Boolean = r.bool("deleteSyncMode", false)
  val maxOutputBufferSize: Int = r.int("maxOutputBufferSize", 1536 * 1024)
}

class JavaSettings(r: SettingsReader) {
  val disableSetAccessible: Boolean = r.bool("disableSetAccessible", false)
}

class XmlReaderSettings(r: SettingsReader) {
  val honourMixedContentStructure: Boolean = r.bool("honourMixedContentStructure", true)
  val honourXmlDeclarationEncoding: Boolean = r.bool("honourXmlDeclarationEncoding", true)
  val parseDtd: Boolean = r.bool("parseDtd", false)
}

class XmlWriterSettings(r: SettingsReader) {
  val declareXmlNamespace: Boolean = r.bool("declareXmlNamespace", false)
}

/**
 * Each group is created on first access and then reused.
 */
class DefaultSettingsService(settings: RuntimeSettings) extends SettingsService {
  override lazy val memory = new MemorySettings(new SettingsReader(settings, "memory"))
  override lazy val telemetry = new TelemetrySettings(new SettingsReader(settings, "telemetry"))
  override lazy val workingDirectory = new WorkingDirectorySettings(new SettingsReader(settings, "workingDirectory"))
  override lazy val java = new JavaSettings(new SettingsReader(settings, "java"))
  override lazy val xmlReader = new XmlReaderSettings(new SettingsReader(settings, "xmlReader"))
  override lazy val xmlWriter = new XmlWriterSettings(new SettingsReader(settings, "xmlWriter"))
}
