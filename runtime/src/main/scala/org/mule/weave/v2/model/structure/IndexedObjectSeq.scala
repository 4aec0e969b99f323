/*
 * Object sequences whose lookups can report where a match sits as well as the match itself.
 * selectKeyValue is built on keyValueOfWithIndex and returns null when that lookup returns null.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

trait IndexedObjectSeq extends ObjectSeq {

  def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair]

  override def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val tuple = keyValueOfWithIndex(key)
    if (tuple == null) {
      null
    } else {
      tuple.selection
    }
  }

  def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_ <: Any]]

  /**
   * Carries a lookup result together with the Int index reported for it.
   */
  case class IndexedSelection[T](index: Int, selection: T)

}
