/*
 * Runtime execution error carrying the location where a JSON object repeats a property name.
 */
package org.mule.weave.v2.module.core.json.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class JsonDuplicateKeyException(val location: Location) extends RuntimeException with ExecutionException {

  override def message: String = "JSON cannot have two properties with the same name"
}
