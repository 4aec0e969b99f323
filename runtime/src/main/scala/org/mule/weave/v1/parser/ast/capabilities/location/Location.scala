/*
 * Abstraction for a location rendered as text, plus a fallback spanning UnknownPosition to
 * UnknownPosition that always prints Unknown.
 */
package org.mule.weave.v1.parser.ast.capabilities.location

import org.mule.weave.v1.parser.UnknownPosition

trait Location {
  def locationString:String
}

object UnknownLocation extends WeaveLocation(UnknownPosition,UnknownPosition) {

  override def locationString: String = "Unknown"
}
