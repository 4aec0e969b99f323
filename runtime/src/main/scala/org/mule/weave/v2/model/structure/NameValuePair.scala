/*
 * Holds a qualified-name value with any value as a Product2, and compares pairs name first, then
 * value, under an evaluation context.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

case class NameValuePair(_1: Value[QualifiedName], _2: Value[_]) extends Product2[Value[QualifiedName], Value[_]] {

  override def canEqual(that: Any): Boolean = that.isInstanceOf[NameValuePair]

  /**
   * This overload needs an EvaluationContext, so == still uses the generated case-class equality.
   */
  def equals(rkv: NameValuePair)(implicit ctx: EvaluationContext): Boolean = {
    _1.equals(rkv._1) && _2.equals(rkv._2)
  }

  /**
   * Values are compared only when names are similar.
   */
  def isSimilarTo(rightKV: NameValuePair)(implicit ctx: EvaluationContext): Boolean = {
    if (_1.isSimilarTo(rightKV._1)) {
      _2.isSimilarTo(rightKV._2)
    } else {
      false
    }
  }
}
