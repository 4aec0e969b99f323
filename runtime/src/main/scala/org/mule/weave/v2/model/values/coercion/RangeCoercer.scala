/*
 * Accepts only values that are already ranges: their DWRange is wrapped again as a RangeValue with
 * the caller's location and the target type's schema. Any other type throws
 * UnsupportedTypeCoercionException.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{RangeType, Type}
import org.mule.weave.v2.model.values.{DWRange, RangeValue, Value}
import org.mule.weave.v2.parser.location.LocationCapable

object RangeCoercer extends ValueCoercer[RangeValue] {

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): RangeValue = {
    val result = c.valueType match {
      case RangeType => c.evaluate.asInstanceOf[DWRange]
      case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, RangeType, c)
    }
    RangeValue(result, locationCapable, targetType.schema)
  }
}
