/*
 * Runtime error whose location and message both come from the caller, exposed as public vals for
 * ExecutionException.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class CompilationExecutionException(val location: Location, val message: String) extends RuntimeException with ExecutionException
