/*
 * Coerces a value into a NameValue: names and keys already evaluate to a QualifiedName and are
 * reused as is, strings become a new name, and any other type throws
 * UnsupportedTypeCoercionException. The result carries the caller's location and the target type's
 * schema.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.{NameValue, Value}
import org.mule.weave.v2.parser.location.LocationCapable

object NameCoercer extends ValueCoercer[NameValue] {

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): NameValue = {
    val result: QualifiedName = c.valueType match {
      case NameType => c.evaluate.asInstanceOf[QualifiedName]
      case KeyType => {
        c.evaluate.asInstanceOf[QualifiedName]
      }
      // The whole string becomes the local name with no namespace (None), e.g. "a" gives
      // QualifiedName("a", None).
      case StringType => new QualifiedName(c.evaluate.toString, None)
      case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, NameType, c)
    }
    NameValue(result, locationCapable, targetType.schema)
  }
}
