/*
 * Transposes an array of arrays: the i-th output array collects the i-th element of every inner
 * array, in the input's order.
 */
package org.mule.weave.v2.module.core.functions.collections

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.core.functions.UnaryFunctionValue

import scala.collection.mutable.ArrayBuffer

object ArrayUnzipFunctionValue extends UnaryFunctionValue {

  override val R = ArrayType

  override protected def doExecute(lhs: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    // Each element is coerced to an array and turned into a Seq so it can be indexed by position
    // below.
    val arrays = lhs.evaluate.toSeq.map {
      case array => ArrayType.coerce(array).evaluate.toSeq
    }
    // This check is required because min on an empty collection throws.
    if (arrays.isEmpty) {
      ArrayValue(Seq(), this)
    } else {
      // The shortest length keeps values(i) in range for every inner array, so [[1,2,3],[4,5]]
      // gives [[1,4],[2,5]].
      val length = arrays.map { v => v.length }.min
      val builder: ArrayBuffer[ArrayValue] = new ArrayBuffer[ArrayValue]
      for (i <- 0 until length) {
        val innerBuilder = new ArrayBuffer[Value[_]]
        arrays.foreach { values =>
          innerBuilder += (values(i))
        }
        builder += ArrayValue(innerBuilder.result(), this)
      }
      ArrayValue(ArraySeq(builder.result()), this)
    }
  }

}

object UnZipFunctionValue {

  val value = Seq(ArrayUnzipFunctionValue)

}
