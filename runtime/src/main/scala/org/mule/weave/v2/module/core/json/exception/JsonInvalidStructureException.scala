/*
 * Runtime execution error carrying a location, with a fixed message saying JSON allows only one
 * top-level array or object.
 */
package org.mule.weave.v2.module.core.json.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class JsonInvalidStructureException(val location: Location) extends RuntimeException with ExecutionException {

  override def message: String = "JSON can only have one top-level value and that value can only be either an array or an object"

}
