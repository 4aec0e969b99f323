/*
 * Runtime error whose location comes first and whose message is taken verbatim from the caller,
 * both exposed as public vals.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InternalErrorException(val location: Location, val message: String) extends RuntimeException with ExecutionException
