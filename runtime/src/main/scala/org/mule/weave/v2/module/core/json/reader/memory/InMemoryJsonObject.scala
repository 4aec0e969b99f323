/*
 * Wraps an already built ObjectSeq as an object value that is materialized from the start. It
 * returns that same sequence on every evaluate and carries the given location.
 */
package org.mule.weave.v2.module.core.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.parser.location.Location

class InMemoryJsonObject(objectSeq: ObjectSeq, override val location: Location) extends ObjectValue with AlreadyMaterializedObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): T = objectSeq
}
