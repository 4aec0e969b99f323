/*
 * Errors raised while running a script, each a RuntimeException that carries a location and builds
 * its message from its own fields.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.exception.LocatableException
import org.mule.weave.v2.parser.location.Location

/**
 * An error while running a script: it says where (location) and what (message).
 */
trait ExecutionException extends LocatableException

/**
 * A value can't be turned into the requested type; the message names both types, and the value
 * when it is short enough to show.
 */
class UnsupportedTypeCoercionException(val location: Location, val sourceType: Type, val targetType: Type, val valueText: String, val reason: Option[String]) extends RuntimeException with ExecutionException {
  override def message: String = {
    // A reason, when given, is appended after `, caused by:`.
    s"Cannot coerce ${sourceType.name} ($valueText) to ${targetType.name}" + reason.map(r => s", caused by: $r").getOrElse("")
  }
}

object UnsupportedTypeCoercionException {
  def apply(location: Location, sourceType: Type, targetType: Type, value: Value[_], reason: Option[String] = None): UnsupportedTypeCoercionException = {
    // The value's text is cut to 50 characters plus `...`. A 60-character text becomes 53
    // characters, while a text of exactly 50 is kept whole.
    val text = String.valueOf(value)
    new UnsupportedTypeCoercionException(location, sourceType, targetType, if (text.length > 50) text.substring(0, 50) + "..." else text, reason)
  }
}

/**
 * The value is shown in full, without truncation.
 */
class InvalidBooleanException(val location: Location, val value: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Cannot coerce String ($value) to Boolean"
}

class InvalidNumberExpressionException(val location: Location, val value: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Cannot coerce String ($value) to Number"
}

class InvalidOptionValueException(val location: Location, val optionName: String, val validValues: Option[Seq[String]] = None) extends RuntimeException with ExecutionException {
  /**
   * Valid values, when known, follow as `, valid values are: x, y`.
   */
  override def message: String = s"Invalid value for option `$optionName`" + validValues.map(v => s", valid values are: ${v.mkString(", ")}").getOrElse("")
}

class KeyNotFoundException(val location: Location, val key: Any) extends RuntimeException with ExecutionException {
  /**
   * The key is written through its string form, between single quotes.
   */
  override def message: String = s"There is no key named '$key'"
}

/**
 * Marks the errors of readers and adds no member.
 */
trait ReaderException extends ExecutionException

class InvalidBase64ContentException(val location: Location, val detail: String) extends RuntimeException with ReaderException {
  override def message: String = s"Invalid base 64 content: $detail"
}
