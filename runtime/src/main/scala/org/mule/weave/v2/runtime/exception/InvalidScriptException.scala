/*
 * Runtime error whose constructor takes the message first and the location second, the reverse of
 * its sibling exceptions.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidScriptException(val message: String, val location: Location) extends RuntimeException with ExecutionException
