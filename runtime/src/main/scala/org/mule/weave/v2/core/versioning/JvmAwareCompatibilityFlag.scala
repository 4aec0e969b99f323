package org.mule.weave.v2.core.versioning
import org.mule.weave.v2.core.util.JVMUtil
import org.mule.weave.v2.core.util.JVMUtil.JavaVersion
import org.mule.weave.v2.model.service.{ LanguageLevelService, NotificationService, RuntimeSettings }
import org.mule.weave.v2.utils.DataWeaveVersion

/**
  * A Compatibility Flag that is tied to a given JVM version
  * @param requiredVersion the required JVM version
  * @param newBehaviorValue the value for the new behavior
  * @param initialValue the value for the old behavior
  * @param name the name of the property
  * @param description the description of the flag
  * @param issueId the issue id associated to this property
  * @param creationVersion the version on which this Compatibility Flag was created
  * @param deletionVersion the version on which the old behavior should be deleted
  * @param behaviorChangeVersion the version in which the default behavior changes to the new behavior
  * @param languageLevelService the version of the DataWeave language
  * @param notificationService the notification service to be used to alert the user that is about to lose an old behavior
  * @param defaultValueDisplay an optional value by which the current value of the flag is going to be replaced on the documentation.
  */
class JvmAwareCompatibilityFlag(val requiredVersion: JavaVersion,
                                newBehaviorValue: Boolean,
                                initialValue: Boolean,
                                name: String,
                                description: String,
                                runtimeSettings: RuntimeSettings,
                                issueId: Option[String] = None,
                                creationVersion: DataWeaveVersion,
                                deletionVersion: DataWeaveVersion,
                                behaviorChangeVersion: DataWeaveVersion,
                                languageLevelService: LanguageLevelService,
                                notificationService: NotificationService,
                                defaultValueDisplay: Option[String] = None)
  extends CompatibilityFlag(newBehaviorValue, initialValue, name, description, runtimeSettings, issueId,
                            creationVersion, deletionVersion, behaviorChangeVersion,
                            languageLevelService, notificationService, defaultValueDisplay) {

  /**
   * The JVM check runs once, when first needed by defaultValue or initializeCurrentValue.
   */
  private lazy val atLeastRequiredVersion = JVMUtil.isJavaVersionAtLeast(requiredVersion)

  /**
    * Determines the initial value for the flag
    */
  override protected def initializeCurrentValue(): Boolean = {
    // Same resolution as CompatibilityFlag, except that the JVM version also gates the change
    // notice.
    val currentVersion = languageLevelService.get()
    val creationVersionCheck = creationVersion <= DataWeaveVersion("2.4") || creationVersion <= currentVersion
    if (creationVersionCheck && currentVersion < deletionVersion) {
      val currentValue = getValue(SettingConverter.BooleanSettingConverter)
      if (currentValue != newBehaviorValue && currentVersion.compare(behaviorChangeVersion) >= 0
        && atLeastRequiredVersion) {
        notificationService.notify(s"The behavior " +
          s"for property ${name} has been changed. " +
          s"Note that you can change the behaviour until ${deletionVersion} version")
      }
      return currentValue
    }
    // Past deletionVersion on an older JVM this still yields initialValue, because defaultValue
    // requires both conditions.
    defaultValue
  }

  override val defaultValue: Boolean = {
    val version = languageLevelService.get()
    // The new behavior is the default only when both the language level and the JVM qualify.
    // Otherwise the default is initialValue, even at a level past behaviorChangeVersion.
    if (version >= behaviorChangeVersion && atLeastRequiredVersion) {
      newBehaviorValue
    } else {
      initialValue
    }
  }
}
