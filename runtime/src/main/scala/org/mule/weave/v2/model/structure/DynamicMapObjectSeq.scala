/*
 * Presents a Scala Map of untyped entries as an ObjectSeq and converts each value through mapper,
 * which receives the raw value and the key's string form. Conversion happens only when a pair is
 * produced by iteration or lookup. Removal returns a new sequence over a smaller map with the same
 * mapper.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{KeyValue, Value}

private class DynamicMapObjectSeq(entries: Map[Any, Any], mapper: (Any, String) => Value[_ <: Any]) extends LazyObjectSeq with SimpleObjectSeq with AlreadyMaterializedObjectSeq {


  /**
   * Only the local name is used, so a namespace on keyNameToRemove has no effect.
   */
  override def removeKey(keyNameToRemove: QualifiedName)(implicit ctx: EvaluationContext): ObjectSeq = {
    new DynamicMapObjectSeq(entries - keyNameToRemove.name, mapper)
  }

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    entries.toIterator.map {
      entry =>
        // Keys of any type become strings through toString, and that same string is passed to
        // mapper.
        val keyString: String = entry._1.toString
        KeyValuePair(KeyValue(keyString), mapper(entry._2, keyString))
    }
  }

  override def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val qualifiedName: QualifiedName = key.evaluate
    // Map keys carry no namespace, so a qualified lookup never matches; both that case and a
    // missing name return null rather than throwing.
    if (qualifiedName.emptyNamespace) {
      val option = entries.get(qualifiedName.name)
      if (option.isDefined) {
        KeyValuePair(KeyValue(qualifiedName.name), mapper(option.get, qualifiedName.name))
      } else {
        null
      }
    } else {
      null
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    // A map holds at most one value per key, so the result is a one-entry ObjectSeq or None.
    keyValueOf(key).map(entry => {
      ObjectSeq(entry)
    })
  }

  override def size()(implicit ctx: EvaluationContext): Long = entries.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = entries.isEmpty
}
