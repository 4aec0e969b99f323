package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.parser.location.LocationCapable

import scala.collection.mutable.ArrayBuffer

/**
 * It allows to create an array step by step during the execution of the program
 * In theory adding values to an array should be something weird since arrays are immutable
 * but it should be useful to generate array as result of an expression as array comprehensions
 */
class DynamicArrayValue(override val delegate: LocationCapable) extends ArrayValue with DelegateLocationCapable {

  var data: ArrayBuffer[Value[_]] = ArrayBuffer[Value[_]]()

  /**
   * Returns this so calls can be chained.
   */
  def add(elements: Value[_]): DynamicArrayValue = {
    data += elements
    this
  }

  /**
   * The element is dropped when condition is false. Either way this is returned, so chaining is
   * unaffected.
   */
  def addConditional(elements: Value[_], condition: Boolean): DynamicArrayValue = {
    if (condition) {
      data += elements
    }
    this
  }

  /**
   * The sequence is built from the buffer as it is when evaluate is called.
   */
  override def evaluate(implicit ctx: EvaluationContext): T = ArraySeq(data)
}
