/*
 * Runtime error tied to a script location, raised when two branches to be built have different
 * kinds, one Object and one Array; its message is fixed and asks the author to remove the
 * ambiguity.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class AmbiguousBranchTypeFoundException(override val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = "There are two possible branches that need to be created that are from different types. One is Object other is Array, please change your code so they are not ambiguous."
}
