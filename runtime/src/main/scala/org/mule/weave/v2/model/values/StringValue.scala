/*
 * Defines string values backed by any CharSequence, their factories, and an adapter over an
 * existing string-typed value. CharSequenceValue reports StringType and compares and tests
 * equality on the toString text. The companion's apply overloads fill in UnknownLocationCapable
 * and no schema before building a DefaultCharSequenceValue. ToStringStringValue converts the
 * wrapped value on every evaluate and borrows its location and schema.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.{DelegateLocationCapable, UnknownLocationCapable}
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.{StringType, Type}
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

trait CharSequenceValue extends Value[CharSequence] with PrimitiveValue {

  type T = CharSequence

  override def valueType(implicit ctx: EvaluationContext): Type = StringType

  /**
   * The other value is coerced to a string first, then Java String.compareTo decides, so "abc"
   * against "abd" yields -1.
   */
  override def compareTo(compareTo: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.toString.compareTo(StringType.coerce(compareTo).evaluate.toString))

  /**
   * No coercion here: both base types must be the very same object, so a non-string value with
   * identical text is still unequal.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    (valueType.baseType eq value.valueType.baseType) && evaluate.toString == value.evaluate.toString
  }

}

object CharSequenceValue {

  def apply(value: CharSequence, delegate: LocationCapable, schema: Option[Schema]): CharSequenceValue = new DefaultCharSequenceValue(value, delegate, schema)

  def apply(value: CharSequence, delegate: LocationCapable): CharSequenceValue = apply(value, delegate, None)

  def apply(value: CharSequence): CharSequenceValue = apply(value, UnknownLocationCapable, None)

  class DefaultCharSequenceValue(val value: CharSequence, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends CharSequenceValue with DelegateLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): DefaultCharSequenceValue.this.T = value

    override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema

    override def toString: String = value.toString
  }

}

class ToStringStringValue(v: Value[StringType.T]) extends StringValue {
  override def evaluate(implicit ctx: EvaluationContext): ToStringStringValue.this.T = v.evaluate.toString

  override def location(): Location = v.location()

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = v.schema
}
