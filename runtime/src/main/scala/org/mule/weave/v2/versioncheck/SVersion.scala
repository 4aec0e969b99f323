/*
 * Parses and orders three-part versions; text that doesn't match gives None instead of throwing,
 * and a missing patch counts as 0.
 */
package org.mule.weave.v2.versioncheck

/**
  * A version `major.minor[.patch]`, ordered numerically.
  */
case class SVersion(major: Int, minor: Int, patch: Int = 0) extends Ordered[SVersion] {

  override def compare(that: SVersion): Int = {
    Ordering[(Int, Int, Int)].compare((major, minor, patch), (that.major, that.minor, that.patch))
  }

  override def toString: String = s"$major.$minor.$patch"
}

object SVersion {

  private val VERSION = """(\d+)\.(\d+)(?:\.(\d+))?""".r

  /**
   * The regex must match the whole trimmed string: "1.2" gives 1.2.0, while "1.2.3-rc" gives None.
   */
  def fromString(version: String): Option[SVersion] = version.trim match {
    case VERSION(major, minor, patch) => Some(SVersion(major.toInt, minor.toInt, Option(patch).map(_.toInt).getOrElse(0)))
    case _ => None
  }
}
