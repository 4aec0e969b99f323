/*
 * Execution error for an unknown binding name, carrying the source location given by the caller.
 */
package org.mule.weave.v2.el.exceptions

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

/**
 * The name is appended as given, so "foo" gives "Invalid binding name foo".
 */
class BindingNotFoundException(bindingName: String, val location: Location) extends RuntimeException with ExecutionException {

  /**
   * The message for this exception
   */
  override def message: String = s"Invalid binding name " + bindingName
}
