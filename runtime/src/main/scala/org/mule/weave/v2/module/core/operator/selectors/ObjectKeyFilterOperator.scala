/*
 * Filters an object by key, wrapping the key-value pairs that allKeyValuesOf finds, or throwing
 * KeyNotFoundException when it finds none. value groups three operator variants for one location,
 * and the string variant coerces its key to a name and hands off to the ObjectNameFilterOperator
 * singleton.
 */
package org.mule.weave.v2.module.core.operator.selectors

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.core.exception.KeyNotFoundException
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue
import org.mule.weave.v2.parser.location.{UnknownLocation, WeaveLocation}

object ObjectKeyFilterOperator {

  def value(location: WeaveLocation) = {
    Seq(new ObjectStringFilterOperator(location), new ObjectNameFilterOperator(location), new ArrayObjectNameFilterOperator(location))
  }
}

class ObjectStringFilterOperator(override val location: WeaveLocation) extends BinaryFunctionValue {
  override val L: ObjectType.type = ObjectType
  override val R: StringType.type = StringType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): ObjectValue = {
    // Because the singleton does the work, a missing key raises an error located at
    // UnknownLocation, not at this operator's location.
    ObjectNameFilterOperator.evaluate(leftValue, NameType.coerce(rightValue))
  }
}

class ObjectNameFilterOperator(override val location: WeaveLocation) extends BinaryFunctionValue {
  override val L: ObjectType.type = ObjectType
  override val R: NameType.type = NameType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): ObjectValue = {
    val objectSeq = leftValue.evaluate
    // A None result ends in an exception carrying the evaluated key, so no empty object is ever
    // returned.
    objectSeq.allKeyValuesOf(rightValue) match {
      case Some(v) => ObjectValue(v, this)
      case _       => throw new KeyNotFoundException(location, rightValue.evaluate)
    }
  }
}

/**
 * Location-free shared instance used for the string-keyed delegation.
 */
object ObjectNameFilterOperator extends ObjectNameFilterOperator(UnknownLocation)
