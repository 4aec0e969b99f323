package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{BinaryType, Type}
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.model.values.math.Number

trait BinaryValue extends Value[Array[Byte]] with PrimitiveValue {

  override def valueType(implicit ctx: EvaluationContext): Type = BinaryType

  /**
   * Binary values have no ordering; comparing always throws.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = throw new UnableToCompareException(location(), BinaryType)

  override def materialize(implicit ctx: EvaluationContext): Value[Array[Byte]] = this

  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    // Arrays compare by reference, so contents are compared as Seqs. The accepts check runs first,
    // so the cast only happens for binary values.
    BinaryType.accepts(value) && value.evaluate.asInstanceOf[Array[Byte]].toSeq.equals(this.evaluate.toSeq)
  }
}

object BinaryValue {

  def apply(value: Array[Byte], location: LocationCapable = UnknownLocationCapable, theSchema: Type = BinaryType): BinaryValue = new MaterializedBinaryValue(value, location, theSchema)

}
