/*
 * Declares the runtime's tunable settings, each a SystemSetting built from a default, a property
 * key and a description, all read through one shared SystemPropertiesSettings instance. Each
 * setting is paired with a lazy value that calls get() on first access and keeps that result, so
 * later reads return the value as it stood then. The multipart content type is further parsed into
 * a MimeType, and runtimeConfigProperties gathers all twelve setting objects into one sequence.
 */
package org.mule.weave.v2.core

import org.mule.weave.v2.core.versioning.SystemSetting
import org.mule.weave.v2.core.versioning.SettingConverter._
import org.mule.weave.v2.parser.module.MimeType
import org.mule.weave.v2.model.service.SystemPropertiesSettings

object RuntimeConfigProperties {

  /**
   * Single source passed as the second argument list of every setting below, so all keys are
   * resolved against the same settings object.
   */
  private val runtimeSettings = new SystemPropertiesSettings()

  val MAX_STRING_VALUE_MESSAGE_LENGTH_SETTING: SystemSetting[Integer] = SystemSetting(
    80,
    "com.garletia.dw.error_value_length",
    """Sets the maximum length of exception messages to display to the user. The message is truncated to the maximum length. This setting is useful for avoiding long exception messages."""
  )(runtimeSettings)

  lazy val MAX_STRING_VALUE_MESSAGE_LENGTH: Integer = MAX_STRING_VALUE_MESSAGE_LENGTH_SETTING.get()

  /**
   * Default is 1536 * 1024 = 1,572,864 bytes per slot.
   */
  val MAX_MEMORY_ALLOCATION_SETTING: SystemSetting[Integer] = SystemSetting(
    1536 * 1024,
    "com.garletia.dw.max_memory_allocation",
    "Sets the size (in bytes) of each slot in the off-heap memory pool. DataWeave stores payloads that exceed this size in temporary files `dw-buffer-input-${count}.tmp` and `dw-buffer-output-${count}.tmp`.",
    isDynamic = true
  )(runtimeSettings)

  /**
   * Cached on first access; to pick up a later change to this dynamic setting, call
   * MAX_MEMORY_ALLOCATION_SETTING.get() directly instead.
   */
  lazy val MAX_MEMORY_ALLOCATION: Integer = MAX_MEMORY_ALLOCATION_SETTING.get()

  val CHAR_BUFFER_SIZE_SETTING: SystemSetting[Int] = SystemSetting(
    4 * 1024,
    "com.garletia.dw.charbuffersize",
    "The size (in bytes) of the buffer used by the writer."
  )(runtimeSettings)

  lazy val CHAR_BUFFER_SIZE: Integer = CHAR_BUFFER_SIZE_SETTING.get()

  /**
   * The default forces CHAR_BUFFER_SIZE during object initialisation, so CHAR_BUFFER_SIZE_SETTING
   * must stay declared above this line or the lazy read would hit an uninitialised field; with no
   * override the default is 4 * 1024 * 2 = 8192.
   */
  val INITIAL_BUFFER_SIZE_SETTING: SystemSetting[Integer] = SystemSetting(
    CHAR_BUFFER_SIZE * 2,
    "com.garletia.dw.buffersize",
    "Sets the size (in bytes) of in-memory input and output buffers that DataWeave uses to retain processed inputs and outputs.\n" +
      "See xref:dataweave-memory-management.adoc[DataWeave Memory Management].",
    isDynamic = true
  )(runtimeSettings)

  lazy val INITIAL_BUFFER_SIZE: Integer = INITIAL_BUFFER_SIZE_SETTING.get()

  val FILL_STACKTRACE_SETTING = SystemSetting(
    false,
    "com.garletia.dw.fill_stacktrace",
    "Internal usage: Add stack traces to exception",
    isDynamic = true
  )(runtimeSettings)

  lazy val FILL_STACKTRACE: Boolean = FILL_STACKTRACE_SETTING.get()

  /**
   * An empty description is passed for this and the next two settings.
   */
  val JAVA_BEAN_CACHE_SIZE_SETTING = SystemSetting(1000L, "com.garletia.dw.bean.cache.size", "", isDynamic = true)(runtimeSettings)

  lazy val JAVA_BEAN_CACHE_SIZE: Long = JAVA_BEAN_CACHE_SIZE_SETTING.get()

  val MAX_JAVA_MAPPER_CACHE_SIZE_SETTING = SystemSetting(1000L, "com.garletia.dw.java.mapper.cache.size", "", isDynamic = true)(runtimeSettings)

  lazy val MAX_JAVA_MAPPER_CACHE_SIZE: Long = MAX_JAVA_MAPPER_CACHE_SIZE_SETTING.get()

  val TRACK_CURSOR_CLOSE_DW_SETTING = SystemSetting(false, "com.garletia.dw.track.cursor.close",
    "When set to `true`, tracks the stack trace from which the {CursorProvider#close()} method is called. Use this property for troubleshooting, for example, if {CursorProvider#openCursor()} is called on a cursor that is already closed.")(runtimeSettings)
  val TRACK_CURSOR_CLOSE_MULE_SETTING = SystemSetting(false, "mule.track.cursorProvider.close",
    "When set to `true`, tracks the stack trace from which the {CursorProvider#close()} method is called. Use this property for troubleshooting, for example, if {CursorProvider#openCursor()} is called on a cursor that is already closed.", isDynamic = true)(runtimeSettings)

  /**
   * True when either property is true; if the first key is true the second get() is never
   * evaluated.
   */
  lazy val TRACK_CURSOR_CLOSE: Boolean = TRACK_CURSOR_CLOSE_DW_SETTING.get() || TRACK_CURSOR_CLOSE_MULE_SETTING.get()

  val DISABLE_JAVA_MODULE_LOADER_SETTING = SystemSetting(false, "com.garletia.dw.disable.java_module_loader", "", isDynamic = true)(runtimeSettings)

  lazy val DISABLE_JAVA_MODULE_LOADER: Boolean = DISABLE_JAVA_MODULE_LOADER_SETTING.get()

  val SUPPORT_DTD_DEFAULT_VALUE_SETTING = SystemSetting(false, "com.garletia.dw.xml.supportDTD",
    "Controls whether DTD handling is enabled or disabled. When this property is set to `false`, DataWeave skips processing of both internal and external subsets.")(runtimeSettings)


  lazy val SUPPORT_DTD_DEFAULT_VALUE: Boolean = SUPPORT_DTD_DEFAULT_VALUE_SETTING.get()

  val DEFAULT_MULTIPART_CONTENT_TYPE_SETTING = SystemSetting(
    "application/octet-stream",
    "com.garletia.dw.multipart.defaultContentType",
    "Sets the default Content-Type to use on parts of the `multipart/*` format when a `Content-Type` is not specified. " +
      "See also, the multipart reader property xref:dataweave-formats-multipart.adoc#properties[defaultContentType]." +
      " _Introduced in DataWeave 2.3 (2.3.0-20210720) for the August 2021 release of Mule 4.3.0-20210719._"
  )(runtimeSettings)
  /**
   * Any Throwable from parsing is rethrown as IllegalArgumentException naming the raw string;
   * since this is a lazy val, a failed attempt leaves it unset and the next access parses again.
   */
  lazy val DEFAULT_MULTIPART_CONTENT_TYPE: MimeType = {
    val prop = DEFAULT_MULTIPART_CONTENT_TYPE_SETTING.get()
    try {
      MimeType.fromSimpleString(prop)
    } catch {
      case _: Throwable => throw new IllegalArgumentException(s"Expected MimeType, found: $prop")
    }
  }

  /**
   * Holds the setting objects, not their values, so no property is read by building this list; a
   * new setting must be added here by hand to be included.
   */
  lazy val runtimeConfigProperties = Seq(
    MAX_STRING_VALUE_MESSAGE_LENGTH_SETTING, MAX_MEMORY_ALLOCATION_SETTING, CHAR_BUFFER_SIZE_SETTING, INITIAL_BUFFER_SIZE_SETTING,
    FILL_STACKTRACE_SETTING, JAVA_BEAN_CACHE_SIZE_SETTING, MAX_JAVA_MAPPER_CACHE_SIZE_SETTING, TRACK_CURSOR_CLOSE_DW_SETTING, TRACK_CURSOR_CLOSE_MULE_SETTING,
    DISABLE_JAVA_MODULE_LOADER_SETTING, SUPPORT_DTD_DEFAULT_VALUE_SETTING, DEFAULT_MULTIPART_CONTENT_TYPE_SETTING
  )

}
