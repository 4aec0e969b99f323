/*
 * Gives an object's source location; the default wraps a fixed one.
 */
package org.mule.weave.v2.parser.location

trait LocationCapable {
  def location(): Location
}

case class DefaultLocationCapable(loc: Location) extends LocationCapable {
  override def location(): Location = loc
}
