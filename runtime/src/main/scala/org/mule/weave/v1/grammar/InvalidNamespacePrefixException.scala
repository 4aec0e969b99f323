/*
 * Parse error for a namespace prefix used without an earlier %namespace declaration; the message
 * names that prefix.
 */
package org.mule.weave.v1.grammar

import org.mule.weave.v1.parser.ParseException
import org.mule.weave.v1.parser.ast.capabilities.location.Location

class InvalidNamespacePrefixException(location: Location, prefix: String) extends ParseException(s"The prefix $prefix has not been previously declared using %namespace", location) {

}
