/*
 * Runtime privileges form a hierarchy through "::"-separated names, with parent dropping the last
 * segment; the companion object defines built-in privileges, two of them under the Java group.
 */
package org.mule.weave.v2.model.service

/**
  * This are the runtime privileges that a script can have
  */
case class WeaveRuntimePrivilege(name: String) {

  /**
   * For example, "Java::Reflection" splits into two groups, so parent is "Java"; "Root" has one
   * group, so parent is None. It is computed on first access.
   */
  lazy val parent: Option[WeaveRuntimePrivilege] = {
    val groups = name.split(WeaveRuntimePrivilege.PRIVILEGES_SEPARATOR)
    val length = groups.length
    if (length > 1) {
      val parent = groups.slice(0, length - 1).mkString(WeaveRuntimePrivilege.PRIVILEGES_SEPARATOR)
      Some(new WeaveRuntimePrivilege(parent))
    } else {
      None
    }
  }
}

object WeaveRuntimePrivilege {

  val ROOT_ACCESS = WeaveRuntimePrivilege("Root")

  val ENVIRONMENT = WeaveRuntimePrivilege("Environment")

  val SYSTEM_PROPS = WeaveRuntimePrivilege("Properties")

  val RESOURCE = WeaveRuntimePrivilege("Resource")

  val EXECUTION = WeaveRuntimePrivilege("Execution")

  val PRIVILEGES_SEPARATOR: String = "::"

  val JAVA_GROUP_NAME: String = "Java"

  val JAVA_REFLECTION = WeaveRuntimePrivilege(s"${JAVA_GROUP_NAME}${PRIVILEGES_SEPARATOR}Reflection")

  val JAVA_LOAD_CLASS = WeaveRuntimePrivilege(s"${JAVA_GROUP_NAME}${PRIVILEGES_SEPARATOR}LoadClass")

  val JAVA_PERMISSIONS = Array(JAVA_REFLECTION, JAVA_LOAD_CLASS)

}
