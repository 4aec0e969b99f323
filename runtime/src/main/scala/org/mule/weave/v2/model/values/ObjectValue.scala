/*
 * Defines shared behaviour for object values and factories that build them. A value evaluates to
 * an ObjectSeq. Equality, similarity and hashing walk its key-value pairs in iteration order, so
 * objects holding the same pairs in a different order differ. Ordering comparison is not
 * supported. The companion picks the concrete class from its input: an iterator yields an
 * IteratorObjectValue, and a Seq or ObjectSeq yields an ObjectSeqObjectValue.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.exception.{InvalidBooleanException, UnsupportedTypeCoercionException}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.types.{ObjectType, Type}
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.model.values.math.Number

import scala.util.{Failure, Success, Try}

trait ObjectValue extends Value[ObjectSeq] {

  type T = ObjectSeq

  override def valueType(implicit ctx: EvaluationContext): Type = ObjectType

  override def materialize(implicit ctx: EvaluationContext): Value[T] = {
    // Copies each pair, in materialized form, into a MaterializedObjectValue, with this value as
    // the location delegate and its type carried over.
    new MaterializedObjectValue(evaluate.toSeq.map(kvp => kvp.materialize), this, valueType)
  }

  override protected def isSimilarValue(value: Value[_ >: ObjectSeq])(implicit ctx: EvaluationContext): Boolean = {
    val left = evaluate
    // A coercion failure of either listed kind means the values are not similar and returns false;
    // any other exception is rethrown.
    val maybeRight = Try(ObjectType.coerce(value).evaluate)
    maybeRight match {
      case Success(right) =>
        doCompare(left.toIterator, right.toIterator, (l, r) => l.isSimilarTo(r))
      case Failure(e) => e match {
        case _: UnsupportedTypeCoercionException   => false
        case _: InvalidBooleanException => false
        case t                          => throw t
      }
    }
  }

  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = {
    throw new UnableToCompareException(location(), ObjectType)
  }

  override def hashCode(implicit ctx: EvaluationContext): Int = {
    // Starts at -1 and folds in each key hash, then each value hash, with factor 37, so order
    // matters; for example, one pair with hashes 2 and 3 gives (-1*37+2)*37+3 = -1292.
    var result: Int = -1
    evaluate.toIterator.foreach {
      kv =>
        result = result * 37 + kv._1.hashCode(ctx)
        result = result * 37 + kv._2.hashCode(ctx)
    }
    result
  }

  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    if (!value.valueType.isInstanceOf(ObjectType)) {
      false
    } else {
      val right = value.evaluate.asInstanceOf[ObjectSeq]
      val left = evaluate
      doCompare(left.toIterator, right.toIterator, (l, r) => l.equals(r))
    }
  }

  /**
   * Walks both iterators in step and stops at the first mismatch; the final length check means a
   * two-pair left against a three-pair right with a matching prefix returns false.
   */
  private def doCompare(left: Iterator[KeyValuePair], right: Iterator[KeyValuePair], comparator: (KeyValuePair, KeyValuePair) => Boolean): Boolean = {
    var same: Boolean = true
    while (same && left.hasNext && right.hasNext) {
      same = comparator(left.next(), right.next())
    }
    same && left.hasNext == right.hasNext
  }

}

object ObjectValue {

  def empty: ObjectValue = {
    // No source position exists here, so the unknown location is used.
    new MaterializedObjectValue(Seq.empty, UnknownLocationCapable)
  }

  def apply(value: Seq[KeyValuePair]): ObjectValue = apply(value, UnknownLocationCapable)

  def apply(value: ObjectSeq): ObjectValue = apply(value, UnknownLocationCapable)

  def apply(value: Array[KeyValuePair]): ObjectValue = {
    apply(value.toSeq, UnknownLocationCapable)
  }

  def apply(value: Iterator[KeyValuePair], locationCapable: LocationCapable): ObjectValue = {
    new IteratorObjectValue(value, locationCapable)
  }

  def apply(value: Seq[KeyValuePair], locationCapable: LocationCapable): ObjectValue = {
    apply(ObjectSeq(value), locationCapable)
  }

  def apply(value: ObjectSeq, locationCapable: LocationCapable, objectType: Type = ObjectType): ObjectValue = {
    new ObjectSeqObjectValue(value, locationCapable, objectType)
  }

}
