package org.mule.weave.v2.core.versioning

import org.mule.weave.v2.core.util.JVMUtil
import org.mule.weave.v2.core.util.JVMUtil.JavaVersion

/**
  *
  * A Flag that is tied to a Java Version
  *
  * @param newBehaviorValue the value used when the JVM is at least the required version
  * @param requiredVersion the required JVM version
  * @param issueId the issue id associated to this flag
  */
class JvmBehaviorFlag(newBehaviorValue: Boolean, requiredVersion: JavaVersion, val issueId: Option[String] = None, val description: String)
  extends BehaviorFlag {

  /**
   * Depends only on the running JVM, and is computed once on the first get(). An older JVM yields
   * the negation of newBehaviorValue.
   */
  private lazy val _value = {
    if (JVMUtil.isJavaVersionAtLeast(requiredVersion)) {
      newBehaviorValue
    } else {
      !newBehaviorValue
    }
  }

  def get(): Boolean = _value

}
