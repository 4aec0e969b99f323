/*
 * Contract for objects that can report where they sit as a Location.
 */
package org.mule.weave.v1.parser.ast.capabilities.location

trait LocationCapable {
  def location(): Location
}
