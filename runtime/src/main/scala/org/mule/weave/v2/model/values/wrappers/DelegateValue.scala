package org.mule.weave.v2.model.values.wrappers

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.math.Number

/**
  * A value that stands for another one, found when first asked for (a lazy variable, a reader's node).
  */
trait DelegateValue extends Value[Any] {

  def value(implicit ctx: EvaluationContext): Value[Any]

  override def evaluate(implicit ctx: EvaluationContext): Any = value.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = value.valueType

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = value.schema

  override def materialize(implicit ctx: EvaluationContext): Value[Any] = value.materialize

  override def equals(other: Value[_])(implicit ctx: EvaluationContext): Boolean = value.equals(other)

  override def isSimilarTo(other: Value[_])(implicit ctx: EvaluationContext): Boolean = value.isSimilarTo(other)

  override def compareTo(other: Value[_])(implicit ctx: EvaluationContext): Number = value.compareTo(other)

  override def hashCode(implicit ctx: EvaluationContext): Int = value.hashCode(ctx)
}
