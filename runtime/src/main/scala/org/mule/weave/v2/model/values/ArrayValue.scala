/*
 * Represents array values in the runtime value model, reporting their type as ArrayType and
 * comparing, hashing and materializing them by walking the evaluated element sequence. The
 * companion's factories turn arrays, sequences, buffers and iterators into concrete array values;
 * every path except the iterator one ends in DefaultArrayValue. The concrete classes either hold a
 * fixed ArraySeq or build one lazily from an iterator, and each delegates its location to the
 * LocationCapable it was given. Materialization either returns the value itself or wraps a
 * materialized copy together with this value's location and schema.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.exception.InvalidBooleanException
import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.model.values.ValuesHelper.emptyArray
import org.mule.weave.v2.parser.location.LocationCapable

import scala.collection.mutable.ArrayBuffer

trait ArrayValue extends Value[ArraySeq] {
  type T = ArrayType.T

  final override def valueType(implicit ctx: EvaluationContext): Type = ArrayType

  /**
   * When the evaluated sequence is already materialized, the value is returned unchanged.
   * Otherwise it is wrapped in a MaterializedArrayValue that keeps this value as its location
   * delegate and carries over its schema.
   */
  override def materialize(implicit ctx: EvaluationContext): Value[ArraySeq] = {
    val value = this.evaluate
    if (value.materialized) {
      return this
    } else {
      return new ArrayValue.MaterializedArrayValue(this.evaluate.materialize, this, this.schema)
    }
  }

  /**
   * The other value is coerced to an array, and then both iterators are walked in lock step.
   * Comparing [1, 2] with [1, 2, 3] ends the loop with the right side still holding elements, so
   * the result is false. A failed coercion or an InvalidBooleanException also yields false instead
   * of propagating.
   */
  override protected def isSimilarValue(value: Value[_ >: T])(implicit ctx: EvaluationContext): Boolean = {
    try {
      val left = this.evaluate.toIterator
      val right = ArrayType.coerce(value).evaluate.toIterator
      while (left.hasNext) {
        if (right.hasNext) {
          if (!(left.next() isSimilarTo right.next())) {
            return false;
          }
        } else {
          return false
        }
      }
      if (right.hasNext) {
        return false
      }
      return true
    } catch {
      case e: UnsupportedTypeCoercionException => false
      case e: InvalidBooleanException          => false;
    }
  }

  /**
   * Arrays have no ordering, so any comparison fails.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = {
    throw new UnableToCompareException(location(), ArrayType);
  }

  /**
   * The hash starts at -1 and folds in each element as 37 * result + elementHash. An empty array
   * hashes to -1 and [a] hashes to -37 + hash(a); Int overflow simply wraps around.
   */
  override def hashCode(implicit ctx: EvaluationContext): Int = {
    var result: Int = -1;
    this.evaluate.toIterator.foreach(o => {
      result = 37 * result + o.hashCode(ctx)
    });
    return result;
  }

  /**
   * Unlike similarity, equality applies no coercion: the other value must already be accepted as
   * an array. After that the same lock-step walk runs, using element equals.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    if (ArrayType.accepts(value)) {
      val left = this.evaluate.toIterator
      val right = value.evaluate.asInstanceOf[ArraySeq].toIterator
      while (left.hasNext) {
        if (right.hasNext) {
          if (!(left.next() equals right.next())) {
            return false;
          }
        } else {
          return false
        }
      }
      if (right.hasNext) {
        return false
      }
      return true
    }
    return false
  }

}

object ArrayValue {

  /**
   * Factories without a location use UnknownLocationCapable and attach no schema.
   */
  def apply(value: Array[Value[_]]): ArrayValue = {
    apply(value.toSeq, UnknownLocationCapable)
  }

  def apply(value: Seq[Value[_]]): ArrayValue = {
    apply(ArraySeq(value: _*), UnknownLocationCapable, None)
  }

  def apply(value: ArrayBuffer[Value[_]]): ArrayValue = {
    apply(ArraySeq(value: _*), UnknownLocationCapable, None)
  }

  /**
   * The iterator is not read here; IteratorArrayValue consumes it only on first evaluation.
   */
  def apply(value: Iterator[Value[_]], location: LocationCapable): ArrayValue = {
    new IteratorArrayValue(value, location)
  }

  def apply(value: Seq[Value[_]], delegate: LocationCapable): ArrayValue = {
    apply(ArraySeq(value: _*), delegate, None)
  }

  def apply(value: ArrayBuffer[Value[_]], delegate: LocationCapable): ArrayValue = {
    apply(ArraySeq(value: _*), delegate, None)
  }

  def apply(value: ArraySeq, location: LocationCapable): ArrayValue = {
    apply(value, location, None)
  }

  def apply(value: ArraySeq, location: LocationCapable, maybeSchema: Option[Schema]): ArrayValue = {
    new DefaultArrayValue(value, location, maybeSchema)
  }

  class IteratorArrayValue(val value: Iterator[Value[_]], override val delegate: LocationCapable) extends ArrayValue with DelegateLocationCapable {
    // One sequence over the single-use iterator, so every evaluation sees all of its elements.
    private lazy val seq = ArraySeq.apply(value)

    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq
  }

  class DefaultArrayValue(val value: ArraySeq, override val delegate: LocationCapable, maybeSchema: Option[Schema]) extends ArrayValue with DelegateLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = value

    override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
  }

  class MaterializedArrayValue(val value: ArraySeq, override val delegate: LocationCapable, maybeSchema: Option[Schema]) extends AlreadyMaterializedArrayValue with DelegateLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = value

    override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
  }

  /**
   * One shared instance is built from the helper's empty array.
   */
  val empty = ArrayValue(emptyArray)
}
