/*
 * Wraps text in ANSI escape codes so terminals show it red, then restores the default.
 */
package org.mule.weave.v2.agent.server.util

object AnsiColor {

  private val RED = "\u001b[31m"
  private val RESET = "\u001b[0m"

  def red(text: String): String = RED + text + RESET
}
