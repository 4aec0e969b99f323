/*
 * Wraps another ObjectSeq and, when iterated, rewrites each key to its local name prefixed with
 * "@", dropping any namespace. Size, emptiness and key lookups are passed to the wrapped sequence
 * unchanged, using its original keys.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{KeyValue, Value}

/**
  * An ObjectSeq where all the keys are treated as attributes
  */
class AttributeSeq(attr: ObjectSeq) extends LazyObjectSeq {
  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    attr.toIterator.map {
      entry =>
        // Each key is evaluated here, during iteration; for example, a key named id comes out as
        // @id.
        val name: QualifiedName = entry._1.evaluate
        KeyValuePair(KeyValue("@" + name.name), entry._2)
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = attr.allKeyValuesOf(key)

  override def size()(implicit ctx: EvaluationContext): Long = attr.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = attr.isEmpty

  override def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = attr.selectKeyValue(key)

}
