/*
 * Marks an ObjectSeq as holding only plain keys, so it reports no attributes for any key lookup.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
  * ObjectSeq that hold simple keys
  */
trait SimpleObjectSeq extends ObjectSeq {

  override def onlySimpleKeys() = true

  override def attributeOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = None

}
