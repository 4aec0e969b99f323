/*
 * Coerces periods and ISO-8601 strings into a PeriodValue backed by a java.time TemporalAmount,
 * which is either a Duration or a Period. Other types, and strings that fail to parse, throw
 * UnsupportedTypeCoercionException.
 */
package org.mule.weave.v2.model.values.coercion

import java.time.{Duration, Period}

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{PeriodType, StringType, Type}
import org.mule.weave.v2.model.values.{PeriodValue, Value}
import org.mule.weave.v2.parser.location.LocationCapable

object PeriodCoercer extends ValueCoercer[PeriodValue] {

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): PeriodValue = {
    val result = c.valueType match {
      case PeriodType => c.evaluate.asInstanceOf[java.time.temporal.TemporalAmount]
      case StringType => {
        val str: String = c.evaluate.toString
        try {
          // A time part ('T') means a Duration, otherwise a date-based Period
          if (str.contains('T')) {
            Duration.parse(str);
          } else {
            // For example, "P1Y2M" reaches Period.parse, while "PT2H" went to Duration.parse
            // above.
            Period.parse(str);
          }
        } catch {
          // The parser's message is passed along so that the error says why the string was
          // rejected.
          case dtpe: java.time.format.DateTimeParseException => throw UnsupportedTypeCoercionException(c.location(), StringType, PeriodType, c, Option(dtpe.getMessage))
        }
      }
      case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, PeriodType, c)
    }
    PeriodValue(result, locationCapable, targetType.schema)
  }
}
