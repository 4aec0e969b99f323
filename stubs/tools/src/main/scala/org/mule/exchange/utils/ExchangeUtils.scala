// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package org.mule.exchange.utils

/**
  * Stand-in for the maker's exchange utilities. Their `installPatchMethod` lets the JDK's old HTTP connection
  * send methods it doesn't know; the portal client stand-in uses `java.net.http`, which sends any method, so
  * there is nothing to install.
  */
object ExchangeUtils {
  def installPatchMethod(): Unit = ()
}
