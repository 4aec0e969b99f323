/*
 * Models a two-part language version that orders by major, then minor, and parses from text such
 * as "2.4".
 */
package org.mule.weave.v2.utils

/**
 * A language version, `major.minor`, ordered numerically (2.10 comes after 2.9).
 */
case class DataWeaveVersion(major: Int, minor: Int) extends Ordered[DataWeaveVersion] {
  override def compare(that: DataWeaveVersion): Int = {
    if (major != that.major) Integer.compare(major, that.major) else Integer.compare(minor, that.minor)
  }

  override def toString: String = s"$major.$minor"
}

object DataWeaveVersion {
  /**
   * The version this runtime implements.
   */
  def apply(): DataWeaveVersion = DataWeaveVersion(2, 4)

  def apply(version: String): DataWeaveVersion = {
    val parts = version.trim.split('.')
    // Splits on dots: "2.10" gives (2, 10) and "3" gives (3, 0); parts past the second are
    // ignored, and a non-numeric part throws NumberFormatException.
    DataWeaveVersion(parts(0).toInt, if (parts.length > 1) parts(1).toInt else 0)
  }
}
