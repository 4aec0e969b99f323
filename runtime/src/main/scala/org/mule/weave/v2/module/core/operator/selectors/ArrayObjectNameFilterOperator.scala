package org.mule.weave.v2.module.core.operator.selectors

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.core.exception.KeyNotFoundException
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue
import org.mule.weave.v2.parser.location.WeaveLocation

/**
  * The key filter over an array: the pairs of that name of every object in it, in one object. Elements that
  * aren't objects have none.
  */
class ArrayObjectNameFilterOperator(override val location: WeaveLocation) extends BinaryFunctionValue {
  override val L: ArrayType.type = ArrayType
  override val R: NameType.type = NameType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): ObjectValue = {
    val pairs = leftValue.evaluate.toSeq().flatMap(element => {
      if (ObjectType.accepts(element)) ObjectType.coerce(element).evaluate.allKeyValuesOf(rightValue).map(_.toSeq()).getOrElse(Seq()) else Seq()
    })
    // Like the object form, nothing found is an error rather than an empty object.
    if (pairs.isEmpty) throw new KeyNotFoundException(location, rightValue.evaluate)
    ObjectValue(ObjectSeq(pairs), this)
  }
}
