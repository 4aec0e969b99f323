/*
 * Holds an object value whose key-value pairs are already materialized, so evaluating or
 * materializing it needs no further work; ObjectValue.materialize and ObjectValue.empty create it.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.types.{ObjectType, Type}
import org.mule.weave.v2.parser.location.LocationCapable

class MaterializedObjectValue(val keyValuePairValues: Seq[KeyValuePair], override val delegate: LocationCapable, objectType: Type = ObjectType) extends ObjectValue with DelegateLocationCapable {

  /**
   * Built once, on the first evaluate, and reused after that.
   */
  lazy val value: ObjectSeq = ObjectSeq(keyValuePairValues)

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = value

  override def materialize(implicit ctx: EvaluationContext): ObjectValue = this

  /**
   * Reports the type given at construction, so materialize keeps the source value's type.
   */
  override def valueType(implicit ctx: EvaluationContext) = objectType
}
