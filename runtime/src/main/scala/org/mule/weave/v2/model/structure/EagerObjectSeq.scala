/*
 * Base for object sequences that reach every entry by index through apply. Arrays and seqs are
 * built by calling apply once for each index from 0 to size - 1. Key removal filters that array
 * into a new ObjectSeq that keeps this sequence's materialized flags.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext

abstract class EagerObjectSeq extends IndexAwareIteratorObjectSeq {

  override def toArray()(implicit ctx: EvaluationContext): Array[KeyValuePair] = {
    // The Long size is narrowed to Int, so it must fit in an Int.
    val size: Int = this.size.toInt
    val result = new Array[KeyValuePair](size)
    var i = 0
    while (i < size) {
      result(i) = this.apply(i)
      i += 1
    }
    result
  }

  override def toSeq()(implicit ctx: EvaluationContext): Seq[KeyValuePair] = {
    toArray()
  }

  override def removeKey(keyNameToRemove: QualifiedName)(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(this.toArray.filterNot(kv => {
      val keyValuePairName: QualifiedName = kv._1.evaluate
      // A pair is dropped when the local names match and either the removal key has no namespace
      // or both namespaces are defined and equal; for example, removing ns#a drops ns#a but keeps
      // a bare a.
      val localNameMatches = keyValuePairName.name == keyNameToRemove.name
      if (localNameMatches) {
        if (keyNameToRemove.namespace.isDefined) {
          val keyValueNamespace: Option[Namespace] = keyValuePairName.namespace
          if (keyValueNamespace.isDefined) {
            keyValueNamespace.get == keyNameToRemove.namespace.get
          } else {
            false
          }
        } else {
          localNameMatches
        }
      } else {
        localNameMatches
      }
    }), this.materialized, this.eagerMaterialized)
  }

}
