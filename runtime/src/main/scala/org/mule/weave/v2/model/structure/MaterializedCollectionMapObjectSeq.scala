/*
 * Exposes a fully built string-keyed Scala map as an eager ObjectSeq. Index access goes through a
 * sequence copy of the map, so positions follow the map's own iteration order. Name lookups go to
 * the map directly and match only keys without a namespace.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{KeyValue, Value}

class MaterializedCollectionMapObjectSeq(entries: scala.collection.Map[String, Value[_ <: Any]]) extends EagerObjectSeq with SimpleObjectSeq with AlreadyMaterializedObjectSeq {

  /**
   * Created on first indexed access and reused afterwards, in the map's iteration order.
   */
  private lazy val entriesSeq = entries.toSeq

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    // Negative or too-large indexes yield null instead of throwing.
    if (index < 0 || index >= size) {
      null
    } else {
      val (key, value) = entriesSeq(index.toInt)
      KeyValuePair(KeyValue(key), value)
    }
  }

  override def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val qualifiedName: QualifiedName = key.evaluate
    if (qualifiedName.emptyNamespace) {
      val option = entries.get(qualifiedName.name)
      if (option.isDefined) {
        KeyValuePair(KeyValue(qualifiedName.name), option.get)
      } else {
        null
      }
    } else {
      null
    }
  }

  /**
   * Uses the same matching rule as selectKeyValue but returns the bare value without building a
   * pair.
   */
  override def selectValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Value[_ <: Any] = {
    val qualifiedName: QualifiedName = key.evaluate
    if (qualifiedName.emptyNamespace) {
      val option = entries.get(qualifiedName.name)
      if (option.isDefined) {
        option.get
      } else {
        null
      }
    } else {
      null
    }
  }

  /**
   * Map keys are unique, so at most one pair can match.
   */
  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    keyValueOf(key).map(entry => {
      ObjectSeq(entry)
    })
  }

  override def size()(implicit ctx: EvaluationContext): Long = entries.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = entries.isEmpty
}
