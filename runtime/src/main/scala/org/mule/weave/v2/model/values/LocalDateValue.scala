/*
 * Builds runtime values that hold a LocalDate, either from a LocalDate or by parsing a literal
 * string, and gives them the local-date type and an ordering. Each factory creates a
 * DefaultLocalDateValue with a location delegate, using UnknownLocationCapable when none is given,
 * and one overload also passes a schema. Comparison coerces the other operand to a local date and
 * compares the two dates.
 */
package org.mule.weave.v2.model.values

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.{LocalDateType, Type}
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.location.LocationCapable

import scala.util.Try

object LocalDateValue {

  def apply(value: LocalDate, delegate: LocationCapable): LocalDateValue = new DefaultLocalDateValue(value, delegate)

  def apply(value: LocalDate): LocalDateValue = new DefaultLocalDateValue(value, UnknownLocationCapable)

  def apply(value: LocalDate,
            delegate: LocationCapable,
            localDateType: Type): LocalDateValue = new DefaultLocalDateValue(value, delegate)

  def apply(value: LocalDate, delegate: LocationCapable, schema: Option[Schema]): LocalDateValue = {
    new DefaultLocalDateValue(value, delegate, schema)
  }

  def apply(literalValue: String, delegate: LocationCapable): LocalDateValue = {
    // Three ISO formats are tried in order: plain date, then week date, then ordinal date. For
    // example, "2020-01-15", "2020-W03-3" and "2020-015" all give 15 January 2020. If all three
    // fail, get rethrows the ordinal attempt's parse exception.
    val value = Try(LocalDate.parse(literalValue)).
      orElse(Try(LocalDate.parse(literalValue, DateTimeFormatter.ISO_WEEK_DATE))).
      orElse(Try(LocalDate.parse(literalValue, DateTimeFormatter.ISO_ORDINAL_DATE))).get
    new DefaultLocalDateValue(value, delegate)
  }

  def apply(literalValue: String, delegate: LocationCapable, localDateType: Type): LocalDateValue = {
    val value = Try(LocalDate.parse(literalValue)).
      orElse(Try(LocalDate.parse(literalValue, DateTimeFormatter.ISO_WEEK_DATE))).
      orElse(Try(LocalDate.parse(literalValue, DateTimeFormatter.ISO_ORDINAL_DATE))).get
    new DefaultLocalDateValue(value, delegate)
  }
}
trait LocalDateValue extends Value[LocalDate] with PrimitiveValue {
  type T = LocalDate

  override def valueType(implicit ctx: EvaluationContext): Type = LocalDateType

  /**
   * The other value is coerced to a local date first, so the returned Number is negative, zero or
   * positive as this date is earlier than, equal to or later than it.
   */
  override def compareTo(compareTo: Value[_])(implicit ctx: EvaluationContext): Number = {
    val resultValue = evaluate
    val toValue = LocalDateType.coerce(compareTo).evaluate
    Number(resultValue.compareTo(toValue))
  }
}
