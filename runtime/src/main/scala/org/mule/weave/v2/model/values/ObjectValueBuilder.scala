package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.structure.KeyValuePair

import scala.collection.mutable.ArrayBuffer

/**
 * Builds an object value field by field, in the order the fields are added.
 */
class ObjectValueBuilder {

  private val pairs = ArrayBuffer[KeyValuePair]()

  def addPair(key: String, value: Value[_]): ObjectValueBuilder = {
    pairs += KeyValuePair(KeyValue(key), value)
    this
  }

  def build: ObjectValue = ObjectValue(pairs.toVector)
}
