/*
 * Reads the running Java feature release once, on first use, and compares it with a required
 * minimum.
 */
package org.mule.weave.v2.core.util

object JVMUtil {

  /**
   * A Java feature release (8, 11, 17 …).
   */
  case class JavaVersion(major: Int)

  // "1.8.0_292" is 8, "17.0.2" is 17.
  lazy val currentVersion: JavaVersion = {
    // An absent property counts as Java 8.
    val spec = System.getProperty("java.specification.version", "1.8")
    JavaVersion(if (spec.startsWith("1.")) spec.substring(2).takeWhile(_.isDigit).toInt else spec.takeWhile(_.isDigit).toInt)
  }

  def isJavaVersionAtLeast(version: JavaVersion): Boolean = currentVersion.major >= version.major
}
