/*
 * A string-keyed map object whose key removal returns a new ObjectSeq over the map without that
 * local name, ignoring any namespace.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

private class MapObjectSeq(entries: Map[String, Value[_ <: Any]]) extends MaterializedCollectionMapObjectSeq(entries) {

  override def removeKey(keyNameToRemove: QualifiedName)(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(entries - keyNameToRemove.name)
  }

}
