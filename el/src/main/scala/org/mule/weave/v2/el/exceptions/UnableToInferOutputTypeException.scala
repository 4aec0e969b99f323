package org.mule.weave.v2.el.exceptions

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

/**
  * The bindings an expression reads have different media types, and it declares no `output`.
  */
class UnableToInferOutputTypeException(val location: Location, mimeTypes: Seq[String]) extends RuntimeException with ExecutionException {
  override def message: String = s"Unable to infer the output type: the bindings read are of ${mimeTypes.mkString(", ")}; declare one with the `output` directive"
}
