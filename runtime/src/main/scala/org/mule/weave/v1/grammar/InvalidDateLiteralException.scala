/*
 * Parse error for a date literal that fails validation; the message quotes the rejected text.
 */
package org.mule.weave.v1.grammar

import org.mule.weave.v1.parser.ParseException
import org.mule.weave.v1.parser.ast.capabilities.location.Location

class InvalidDateLiteralException(location: Location, dateStr: String) extends ParseException(s"'$dateStr' is not valid", location) {

  /**
   * The standard exception message is taken from the parent's msg() result.
   */
  override def getMessage(): String = super.msg()

}
