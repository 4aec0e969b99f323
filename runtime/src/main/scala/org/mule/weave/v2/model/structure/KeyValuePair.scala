/*
 * Holds an object entry as a key value and a member value, with flags recording how far both were
 * materialized so repeat calls return the same pair. Equality and similarity compare key and value
 * pairwise under an evaluation context.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.AttributesCapable
import org.mule.weave.v2.model.values.Value

case class KeyValuePair(_1: Value[QualifiedName], _2: Value[_], materialized: Boolean = false, eagerMaterialized: Boolean = false) extends Product2[Value[QualifiedName], Value[_]] {

  override def canEqual(that: Any): Boolean = that.isInstanceOf[KeyValuePair]

  /**
   * A key carrying any attributes is not simple; otherwise it is simple only when its evaluated
   * name has an empty namespace.
   */
  def isSimpleKey()(implicit ctx: EvaluationContext): Boolean = {
    _1 match {
      case attrCap: AttributesCapable if (!attrCap.attributes.isEmpty) => false
      case namedVal: Value[QualifiedName] => {
        namedVal.evaluate.emptyNamespace
      }
    }
  }

  def equals(rkv: KeyValuePair)(implicit ctx: EvaluationContext): Boolean = {
    _1.equals(rkv._1) && _2.equals(rkv._2)
  }

  def isSimilarTo(rightKV: KeyValuePair)(implicit ctx: EvaluationContext): Boolean = {
    (_1.isSimilarTo(rightKV._1) && _2.isSimilarTo(rightKV._2))
  }

  def materialize()(implicit ctx: EvaluationContext): KeyValuePair = {
    // An eagerly materialized pair already covers plain materialization.
    if (materialized || eagerMaterialized) {
      this
    } else {
      KeyValuePair(_1.materialize, _2.materialize, true)
    }
  }

  def eagerMaterialize()(implicit ctx: EvaluationContext): KeyValuePair = {
    if (eagerMaterialized) {
      this
    } else {
      KeyValuePair(_1.eagerMaterialize, _2.eagerMaterialize, true, true)
    }
  }
}
