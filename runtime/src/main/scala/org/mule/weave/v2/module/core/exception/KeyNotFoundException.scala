/*
 * An execution error raised when a selected key is absent, carrying the key and where the lookup
 * happened.
 */
package org.mule.weave.v2.module.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.parser.location.Location

class KeyNotFoundException(val location: Location, val key: QualifiedName) extends Exception with ExecutionException {

  override def message: String = s"There is no key named `${key.name}`."
}
