package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.LocationCapable

trait AlreadyMaterializedObjectValue extends ObjectValue {
  override def materialize(implicit ctx: EvaluationContext): Value[ObjectSeq] = this
}

trait AlreadyMaterializedArrayValue extends ArrayValue {
  override def materialize(implicit ctx: EvaluationContext): Value[ArraySeq] = this
}

/**
 * An object over fields read once from an iterator (kept, so it can be walked again).
 */
class IteratorObjectValue(iterator: Iterator[KeyValuePair], override val delegate: LocationCapable) extends ObjectValue with DelegateLocationCapable {
  private lazy val seq = ObjectSeq(iterator)

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq
}

/**
 * objectType is a user type when the object was coerced to one (`as Person`).
 */
class ObjectSeqObjectValue(seq: ObjectSeq, override val delegate: LocationCapable, objectType: Type) extends ObjectValue with DelegateLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq

  override def valueType(implicit ctx: EvaluationContext): Type = objectType
}

/**
 * An AttributeDelegateValue over already materialized parts: materializing it again changes nothing.
 */
class MaterializedAttributeDelegateValue(v: Value[_], k: Value[org.mule.weave.v2.model.structure.QualifiedName]) extends AttributeDelegateValue(v, k) {
  override def materialize(implicit ctx: EvaluationContext): Value[Any] = this
}
