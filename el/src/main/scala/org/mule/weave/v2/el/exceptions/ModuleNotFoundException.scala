/*
 * Execution error for an unknown module namespace, carrying the source location given by the
 * caller.
 */
package org.mule.weave.v2.el.exceptions

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

/**
 * The namespace is appended as given, so "a::b" gives "Invalid module name a::b".
 */
class ModuleNotFoundException(namespace: String, val location: Location) extends RuntimeException with ExecutionException {

  /**
   * The message for this exception
   */
  override def message: String = s"Invalid module name " + namespace
}
