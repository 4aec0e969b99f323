/*
 * Renders a throwable's printed stack trace, causes included, as one string.
 */
package org.mule.weave.v2.agent.commons.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionHelper {

  def getStackTraceString(t: Throwable): String = {
    val writer = new StringWriter()
    t.printStackTrace(new PrintWriter(writer))
    writer.toString
  }
}
