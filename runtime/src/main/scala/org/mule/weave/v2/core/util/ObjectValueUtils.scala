package org.mule.weave.v2.core.util

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.KeyValue

object ObjectValueUtils {

  /**
   * The text of the first field named key, coerced to a String; None when there is no such field.
   */
  def selectString(obj: ObjectSeq, key: String)(implicit ctx: EvaluationContext): Option[String] = {
    obj.keyValueOf(KeyValue(key)).map(kv => StringType.coerce(kv._2).evaluate.toString)
  }
}
