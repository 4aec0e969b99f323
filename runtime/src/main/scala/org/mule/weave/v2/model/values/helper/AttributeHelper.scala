package org.mule.weave.v2.model.values.helper

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.AttributesCapable
import org.mule.weave.v2.model.structure.{NameSeq, QualifiedName}
import org.mule.weave.v2.model.values.Value

object AttributeHelper {

  /**
   * The attributes of a key (`a @(x: 1)`); names and other values have none.
   */
  def attributes(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = {
    key match {
      case capable: AttributesCapable => capable.attributes
      case _ => None
    }
  }
}
