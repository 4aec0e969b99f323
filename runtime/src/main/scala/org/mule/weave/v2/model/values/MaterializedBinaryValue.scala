/*
 * Binary value held fully in memory as a byte array, reporting a type chosen at construction.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.LocationCapable

class MaterializedBinaryValue(val value: Array[Byte], val delegate: LocationCapable, binaryType: Type) extends BinaryValue with DelegateLocationCapable {
  /**
   * A fresh in-memory stream over the stored array itself (not a copy).
   */
  override def evaluate(implicit ctx: EvaluationContext): SeekableStream = SeekableStream(value)

  /**
   * This returns the type given at construction, which may differ from BinaryType.
   */
  override def valueType(implicit ctx: EvaluationContext): Type = binaryType
}
