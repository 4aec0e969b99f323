// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.docs

/**
  * Stand-in for the maker's docs logger: where the portal client reports its steps.
  */
trait Logger {
  def logInfo(message: String): Unit

  def logWarning(message: String): Unit

  def logError(message: String): Unit
}
