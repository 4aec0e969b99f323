package org.mule.weave.v2.parser.module

/**
 * A media type (`application/json; charset=UTF-8`). `*` in the type or subtype, and `*+xml` in the
 * subtype, match as wildcards in `includes`, so a format declares what it accepts with them.
 */
class MimeType(val mainType: String, val subtype: String, val parameters: Map[String, String] = Map()) {

  def includes(other: MimeType): Boolean = {
    matches(mainType, other.mainType) && matches(subtype, other.subtype)
  }

  private def matches(pattern: String, value: String): Boolean = {
    pattern == "*" || pattern.equalsIgnoreCase(value) ||
      (pattern.startsWith("*+") && value.toLowerCase.endsWith(pattern.substring(1).toLowerCase))
  }

  def getCharset(): Option[String] = parameters.get("charset")

  def toStringWithoutParameters(): String = s"$mainType/$subtype"

  override def toString: String = toStringWithoutParameters() + parameters.map(p => s"; ${p._1}=${p._2}").mkString

  override def equals(obj: Any): Boolean = obj match {
    case m: MimeType => m.mainType.equalsIgnoreCase(mainType) && m.subtype.equalsIgnoreCase(subtype) && m.parameters == parameters
    case _ => false
  }

  override def hashCode(): Int = toStringWithoutParameters().toLowerCase.hashCode
}

object MimeType {

  /**
   * The wildcard, as the text that callers compare media type strings with.
   */
  val ANY_MIME_TYPE: String = "*/*"

  /**
   * Parses `type/subtype; name=value ...`; a string without a slash fails, as it names no media type.
   */
  def fromSimpleString(value: String): MimeType = {
    val parts = value.split(";").map(_.trim)
    val slash = parts(0).indexOf('/')
    if (slash <= 0 || slash == parts(0).length - 1) {
      throw new IllegalArgumentException(s"Invalid mime type `$value`")
    }
    val params = parts.drop(1).filter(_.contains("=")).map(p => {
      val eq = p.indexOf('=')
      (p.substring(0, eq).trim.toLowerCase, p.substring(eq + 1).trim.stripPrefix("\"").stripSuffix("\""))
    }).toMap
    new MimeType(parts(0).substring(0, slash).trim, parts(0).substring(slash + 1).trim, params)
  }
}
