/*
 * Parse error for a namespace prefix declared a second time; the message names the repeated
 * prefix.
 */
package org.mule.weave.v1.grammar

import org.mule.weave.v1.parser.ParseException
import org.mule.weave.v1.parser.ast.capabilities.location.Location

class DuplicateNamespacePrefixException(location: Location, prefix: String) extends ParseException(s"The prefix $prefix is already being used", location) {

}
