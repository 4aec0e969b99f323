/*
 * Turns a key-value pair value into a name-value pair value, wrapped with the caller's location
 * and the target type's schema.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.types.{KeyType, KeyValuePairType, NameValuePairType, Type}
import org.mule.weave.v2.model.values.{NameValuePairValue, Value}
import org.mule.weave.v2.parser.location.LocationCapable

object NameValuePairCoercer extends ValueCoercer[NameValuePairValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): NameValuePairValue = {
    // Only key-value pairs convert. The pair's key goes through KeyType.coerce and its value is
    // kept unchanged. Anything else fails against NameValuePairType.
    c.valueType match {
      case KeyValuePairType =>
        // Evaluating the coerced pair yields a tuple whose first element is the key and second the
        // value.
        val nv = KeyValuePairType.coerce(c).evaluate
        val result = new NameValuePair(KeyType.coerce(nv._1), nv._2)
        NameValuePairValue(result, locationCapable, targetType.schema)
      // The error uses the source value's own location, not locationCapable, and names
      // NameValuePairType whatever targetType was requested.
      case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, NameValuePairType, c)
    }
  }
}
