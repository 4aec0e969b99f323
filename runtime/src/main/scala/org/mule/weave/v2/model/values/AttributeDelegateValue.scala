/*
 * Wraps a value so that it carries a qualified-name key, delegating its location to the wrapped
 * value and taking its attributes from the key. The companion removes one existing layer of this
 * wrapper before rewrapping, so keys replace each other rather than stacking.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.AttributesCapable
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.capabilities.KeyCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.NameSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.wrappers.WrapperValue

class AttributeDelegateValue(override val delegate: Value[_], key: Value[QualifiedName]) extends WrapperValue with DelegateLocationCapable with KeyCapable {

  override def value(implicit ctx: EvaluationContext): Value[_] = delegate

  override def key()(implicit ctx: EvaluationContext): Value[QualifiedName] = key

  /**
   * Attributes come from the key, not from the wrapped value; a key without AttributesCapable
   * gives None.
   */
  override def attributes(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = {
    key match {
      case attCapableValue: AttributesCapable => attCapableValue.attributes
      case anyOther                           => None
    }
  }

  /**
   * Both the wrapped value and the key are materialized.
   */
  override def materialize(implicit ctx: EvaluationContext): Value[Any] = {
    new MaterializedAttributeDelegateValue(delegate.materialize, key.materialize)
  }
}

object AttributeDelegateValue {
  def apply(v: Value[_], k: Value[QualifiedName])(implicit ctx: EvaluationContext): AttributeDelegateValue = {
    v match {
      // The inner value is reused and its old key is dropped in favour of k.
      case attDeletegateValue: AttributeDelegateValue => new AttributeDelegateValue(attDeletegateValue.value, k)
      case anyOtherValue: Value[_] => new AttributeDelegateValue(anyOtherValue, k)
    }
  }

  def apply(keyValuePairValue: KeyValuePair)(implicit ctx: EvaluationContext): AttributeDelegateValue = {
    // The pair's second element is the value and its first is the key.
    AttributeDelegateValue(keyValuePairValue._2, keyValuePairValue._1)
  }
}
