package org.mule.weave.v2.utils

object AsciiDocMigrator {

  def toMarkDown(doc: String): String = doc
}
