/*
 * Coerces only null to null: a NullType value yields the shared NullValue, and any other type
 * throws UnsupportedTypeCoercionException that names NullType as the target, whatever targetType
 * was passed.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{NullType, Type}
import org.mule.weave.v2.model.values.{NullValue, Value}
import org.mule.weave.v2.parser.location.LocationCapable

object NullValueCoercer extends ValueCoercer[NullValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): NullValue = {
    c.valueType match {
      case NullType => NullValue
      case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, NullType, c)
    }
  }
}
