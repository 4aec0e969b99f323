package org.mule.weave.v2.model.values.wrappers

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.math.Number

/**
 * A value that stands for another one (a lazy variable, a field that keeps its key): everything but
 * what the wrapper adds is asked of the wrapped value.
 */
trait WrapperValue extends Value[Any] {

  def value(implicit ctx: EvaluationContext): Value[_]

  override def evaluate(implicit ctx: EvaluationContext): Any = value.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = value.valueType

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = value.schema

  override def equals(other: Value[_])(implicit ctx: EvaluationContext): Boolean = value.equals(other)

  override def isSimilarTo(other: Value[_])(implicit ctx: EvaluationContext): Boolean = value.isSimilarTo(other)

  override def compareTo(other: Value[_])(implicit ctx: EvaluationContext): Number = value.compareTo(other)

  override def hashCode(implicit ctx: EvaluationContext): Int = value.hashCode(ctx)
}

/**
 * A wrapper that computes the value it stands for.
 */
trait DelegateValue extends WrapperValue
