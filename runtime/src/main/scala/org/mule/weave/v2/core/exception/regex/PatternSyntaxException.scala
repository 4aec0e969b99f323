/*
 * An execution exception that holds a caller-supplied message and source location as given, with
 * no formatting of its own.
 */
package org.mule.weave.v2.core.exception.regex

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class PatternSyntaxException(val message: String, val location: Location) extends RuntimeException with ExecutionException
