/*
 * Date-time values wrap a ZonedDateTime. The companion builds fixed values with optional location
 * and schema, or one that reads the clock anew on each evaluation. Comparison coerces the other
 * value to a date-time before comparing.
 */
package org.mule.weave.v2.model.values

import java.time.ZonedDateTime

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.model.types.{DateTimeType, Type}
import org.mule.weave.v2.parser.location.LocationCapable

/**
  * Builds DateTime values backed by a ZonedDateTime.
  */
object DateTimeValue {

  /**
   * This variant has no location and no schema.
   */
  def apply(value: ZonedDateTime): DateTimeValue = DateTimeValue(value, UnknownLocationCapable, None)

  def apply(value: ZonedDateTime, locationCapable: LocationCapable): DateTimeValue = DateTimeValue(value, locationCapable, None)

  def apply(value: ZonedDateTime, locationCapable: LocationCapable, schema: Option[Schema]): DateTimeValue = new DefaultDateTimeValue(value, locationCapable, schema)

  /**
   * Each call returns a new value whose time is taken only when it is evaluated.
   */
  def now: DateTimeValue = new NowDateTimeValue
}

trait DateTimeValue extends Value[ZonedDateTime] with PrimitiveValue {
  type T = ZonedDateTime

  override def valueType(implicit ctx: EvaluationContext): Type = DateTimeType

  /**
   * ZonedDateTime.compareTo orders by instant first, then local date-time and zone. The same
   * instant in two different zones therefore need not compare as zero.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.compareTo(DateTimeType.coerce(value).evaluate))
}
