package org.mule.weave.v2.model.service

import org.mule.weave.v2.utils.DataWeaveVersion

/**
  * A runtime property as the host knows it; no value when the host leaves it unset.
  */
case class RuntimeProperty(value: Option[String])

/**
  * Gives the value a host sets for a property (`com.garletia.dw.xmlReader.honourMixedContentStructure`).
  */
trait RuntimePropertyResolver {
  def resolve(fullPropertyName: String): Option[RuntimeProperty]
}

/**
  * The settings a host resolves, else the system properties.
  */
case class WeaveRuntimeSettings(resolver: RuntimePropertyResolver) extends RuntimeSettings {
  override def getProperty(name: String): Option[String] = resolver.resolve(name).flatMap(_.value).orElse(new SystemPropertiesSettings().getProperty(name))
}

/**
  * The settings service of a host, with the language level and notification service it runs under.
  */
case class SimpleSettingsService(settings: RuntimeSettings, languageLevelService: LanguageLevelService, notificationService: NotificationService) extends DefaultSettingsService(settings)

case class WeaveLanguageLevelService(version: DataWeaveVersion) extends LanguageLevelService {
  override def get(): DataWeaveVersion = version
}

/**
  * Notifications as warnings of the default logging service.
  */
object LoggingNotificationService extends NotificationService {
  override def notify(message: String): Unit = DefaultLoggingService.logWarn(message)
}
