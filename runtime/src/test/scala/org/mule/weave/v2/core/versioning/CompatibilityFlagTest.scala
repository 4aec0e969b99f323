/*
 * Checks how a CompatibilityFlag gets its value from the language level and a runtime property.
 * The default switches at the behaviour-change version, and the property can keep the old value
 * until the deletion version, with a notice when it does. Each flag is built with stub settings, a
 * fixed level and a notice collector.
 */
package org.mule.weave.v2.core.versioning

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.service.LanguageLevelService
import org.mule.weave.v2.model.service.NotificationService
import org.mule.weave.v2.model.service.RuntimeSettings
import org.mule.weave.v2.utils.DataWeaveVersion

import scala.collection.mutable.ArrayBuffer

class CompatibilityFlagTest {

  /**
   * Shared by every flag built in one test, so the notice count adds up across calls.
   */
  private val notices = ArrayBuffer[String]()

  private def flag(level: String, property: Option[String]): CompatibilityFlag = {
    new CompatibilityFlag(newBehaviorValue = true, initialValue = false, name = "dw.flag", description = "",
      runtimeSettings = new RuntimeSettings {
        // The property is seen only under the name dw.flag.
        override def getProperty(name: String): Option[String] = property.filter(_ => name == "dw.flag")
      },
      creationVersion = DataWeaveVersion("2.4"), deletionVersion = DataWeaveVersion("2.7"), behaviorChangeVersion = DataWeaveVersion("2.5"),
      languageLevelService = new LanguageLevelService {
        override def get(): DataWeaveVersion = DataWeaveVersion(level)
      },
      notificationService = new NotificationService {
        override def notify(message: String): Unit = notices += message
      })
  }

  @Test
  def languageLevelGivesTheDefaultAndThePropertyOverridesItUntilDeletion(): Unit = {
    assertFalse(flag("2.4", None).get())
    // At 2.5 the default is the new value, true; at 2.4 it was still the initial value, false.
    assertTrue(flag("2.5", None).get())
    // Keeping the old behaviour past the change is allowed, and noticed.
    assertFalse(flag("2.5", Some("false")).get())
    // Only the call just before this one kept the old value, so exactly one notice has been sent.
    assertEquals(1, notices.size)
    // From the deletion version on, the property no longer counts.
    assertTrue(flag("2.7", Some("false")).get())
  }
}
