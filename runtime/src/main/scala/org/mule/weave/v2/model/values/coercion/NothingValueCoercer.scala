/*
 * Rejects every coercion: each call throws UnsupportedTypeCoercionException with the source and
 * target types.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.LocationCapable

object NothingValueCoercer extends ValueCoercer[Value[Any]] {

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): Value[Any] = {
    // The error points at locationCapable, not at the value's own location.
    throw UnsupportedTypeCoercionException(locationCapable.location(), c.valueType, targetType, c)
  }
}
