/*
 * Exception mixin carrying a Location; formatErrorLine renders the error by delegating to that
 * location's locationString.
 */
package org.mule.weave.v1.parser.ast.exception

import org.mule.weave.v1.parser.ast.capabilities.location.Location

trait LocatableException extends Exception {

  def location: Location

  def formatErrorLine: String = location.locationString
}
