package org.mule.weave.v2.el.exceptions

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.UnknownLocation

class BindingContextNotFoundException extends RuntimeException with ExecutionException {

  /**
   * The location where the exception occurred
   */
  override def location: Location = {
    // This exception carries no source position, so error reports never point into a script.
    UnknownLocation
  }

  /**
   * The message for this exception
   */
  override def message: String = "BindingContext was not bind as a Service"
}
