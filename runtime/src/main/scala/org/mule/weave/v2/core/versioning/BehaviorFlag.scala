package org.mule.weave.v2.core.versioning

import org.mule.weave.v2.model.service.LanguageLevelService
import org.mule.weave.v2.model.service.RuntimeSettings
import org.mule.weave.v2.utils.DataWeaveVersion

/**
 * A behaviour of the runtime that changed at some point: get() tells which one is in force.
 */
trait BehaviorFlag {
  def issueId: Option[String]

  def description: String

  def get(): Boolean
}

/**
 * A behaviour that changed with a language version (behaviorChangeVersion).
 */
abstract class VersionedBehavior(newBehaviorValue: Boolean, languageLevelService: LanguageLevelService, behaviorChangeVersion: DataWeaveVersion, issueId: Option[String], description: String) extends BehaviorFlag

/**
 * Turns a setting's text into its value.
 */
trait SettingConverter[T] {
  def convert(value: String): T
}

object SettingConverter {
  implicit object BooleanSettingConverter extends SettingConverter[Boolean] {
    override def convert(value: String): Boolean = value.trim.toBoolean
  }

  implicit val IntSettingConverter: SettingConverter[Int] = _.trim.toInt

  implicit val IntegerSettingConverter: SettingConverter[Integer] = value => Integer.valueOf(value.trim)

  implicit val LongSettingConverter: SettingConverter[Long] = _.trim.toLong

  implicit val StringSettingConverter: SettingConverter[String] = value => value
}

/**
 * A value the host may set by name in the runtime settings; defaultValue otherwise.
 */
trait Setting[T] {
  def name: String

  def runtimeSettings: RuntimeSettings

  def defaultValue: T

  def defaultValueDisplay: Option[String] = None

  def get(): T

  def getValue(converter: SettingConverter[T]): T = runtimeSettings.getProperty(name).map(converter.convert).getOrElse(defaultValue)
}

/**
 * A setting read by its name from the runtime settings (the system properties by default) at each get(); isDynamic
 * tells that the host may change it while the runtime runs.
 */
case class SystemSetting[T](defaultValue: T, name: String, description: String, isDynamic: Boolean = false)(val runtimeSettings: RuntimeSettings)(implicit converter: SettingConverter[T]) extends Setting[T] {
  override def get(): T = getValue(converter)
}

object SystemSetting {
  /**
   * A setting whose default is an Int literal, where a setting of Integer is declared.
   */
  implicit def integerSetting(setting: SystemSetting[Int]): SystemSetting[Integer] =
    SystemSetting[Integer](setting.defaultValue, setting.name, setting.description, setting.isDynamic)(setting.runtimeSettings)
}
