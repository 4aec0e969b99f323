/*
 * A location that also carries a name next to its rendered location string.
 */
package org.mule.weave.v1.parser.ast.capabilities.location

trait InputLocation extends Location {
  def name: String
}
