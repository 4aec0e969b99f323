package org.mule.weave.v2.core.versioning

import org.mule.weave.v2.model.service.{ LanguageLevelService, NotificationService, RuntimeSettings }
import org.mule.weave.v2.utils.DataWeaveVersion

/**
  * A Compatibility Flag is a behavior flag tied to a DataWeave Release that is controlled by a property.
  * If the creation Version of the flag is greater than the current Language Level then the property is ignored
  * If the property is not set we resolve the value based on the current language level and the behavior change version
  *
  *  |-------[1]---------[2]----------[3]---> Language Level
  *  [1] Creation Version
  *  [2] Behavior Version
  *  [3] Deletion Version
  *
  * [1] The creation version of the Flag
  * [2] Behavior change Version, this is the version in which the default value of the flag changes from the oldBehavior to the newBehavior
  * [3] Flag deletion Version, this is the version in which the behavior of the flag will stop being configurable and the newBehavior
  * will be the only behavior supported
  *
  *
  * @param newBehaviorValue  that will be enabled if the flag is configured for a Language Level >= behaviorChangeVersion
  * @param initialValue      is the initial behavior that was used before the behaviorChangeVersion , if the Language Level
  *                          is >= behaviorChangeVersion then the oldBehavior will not be used and will be only configurable if using
  *                          a DataWeave version that is >= creating Version and < behaviorChangeVersion
  * @param name              The property name used to define the property in the configuration file
  * @param runtimeSettings   The setting manager to control the Flags
  * @param issueId           The associated Issue Id
  * @param description       The Flag Description
  * @param creationVersion   The version in which the Flag was created
  * @param deletionVersion   The version in which the newBehavior will be the only behavior and the flag will not be configurable
  * @param behaviorChangeVersion The version in which the default behavior changes to the new Behavior
  * @param languageLevelService   The current Language Level
  * @param notificationService   The notificationService to be used to inform when the behavior of the flag has changed
  */
class CompatibilityFlag(val newBehaviorValue: Boolean,
                        val initialValue: Boolean,
                        val name: String,
                        val description: String,
                        val runtimeSettings: RuntimeSettings,
                        val issueId: Option[String] = None,
                        val creationVersion: DataWeaveVersion,
                        val deletionVersion: DataWeaveVersion,
                        val behaviorChangeVersion: DataWeaveVersion,
                        val languageLevelService: LanguageLevelService,
                        val notificationService: NotificationService,
                        override val defaultValueDisplay: Option[String] = None) extends VersionedBehavior(newBehaviorValue, languageLevelService, behaviorChangeVersion, issueId, description) with Setting[Boolean] {

  /**
    * Determines the initial value for the flag
    */
  protected def initializeCurrentValue(): Boolean = {
    val currentVersion = languageLevelService.get()
    // Flags created at or before 2.4 are configurable at any language level. Later flags can be
    // configured only once the language level reaches their creation version.
    val creationVersionCheck = creationVersion <= DataWeaveVersion("2.4") || creationVersion <= currentVersion
    // From deletionVersion on, the property is ignored and defaultValue decides.
    if (creationVersionCheck && currentVersion < deletionVersion) {
      val currentValue = getValue(SettingConverter.BooleanSettingConverter)
      // A notice is sent only when the configured value keeps the old behavior at a level where
      // the new behavior is already the default.
      if (currentValue != newBehaviorValue && currentVersion.compare(behaviorChangeVersion) >= 0) {
        notificationService.notify(s"The behavior " +
          s"for property ${name} has been changed. " +
          s"Note that you can change the behaviour until ${deletionVersion} version")
      }
      return currentValue
    }
    defaultValue
  }

  /**
   * Lazy, so the setting is read and any notice sent once, on the first get(), after construction.
   * By then an overriding defaultValue in a subclass is also initialized.
   */
  private lazy val _value: Boolean = initializeCurrentValue()

  /**
    * Returns the value of the flag, resolved once on first access
    */
  override def get(): Boolean = _value

  /**
   * Before behaviorChangeVersion the old behavior is the default; from that version on, the new
   * one is. For example, with behaviorChangeVersion 2.5, level 2.4 gives initialValue and level
   * 2.5 gives newBehaviorValue.
   */
  override val defaultValue: Boolean = {
    val version = languageLevelService.get()
    if (version < behaviorChangeVersion) {
      initialValue
    } else {
      newBehaviorValue
    }
  }
}
