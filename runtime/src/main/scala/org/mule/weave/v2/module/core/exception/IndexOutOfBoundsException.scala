/*
 * Execution error that keeps the source location, the requested index and an upper bound; the
 * message reports these as the inclusive range [0..max].
 */
package org.mule.weave.v2.module.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class IndexOutOfBoundsException(val location: Location, val idx: Int, val max: Int) extends Exception with ExecutionException {

  override def message: String = s"Index $idx is out of bounds. Boundary is defined as [0..$max]."

}
