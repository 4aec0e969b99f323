package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
 * The elements of an array, in order. Lazy implementations read as far as a selection needs.
 */
trait ArraySeq {

  def toIterator(): Iterator[Value[_]]

  def toSeq(): Seq[Value[_]] = toIterator().toVector

  def toArray(): Array[Value[_]] = toIterator().toArray

  def size(): Long = IteratorHelper.sizeOf(toIterator())

  def isEmpty(): Boolean = !toIterator().hasNext

  /**
   * The element at index, None past either end.
   */
  def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    if (index < 0) None else IteratorHelper(index, toIterator())
  }

  def materialized: Boolean

  def materialize()(implicit ctx: EvaluationContext): ArraySeq = {
    if (materialized) this else ArraySeq(toIterator().map(_.materialize).toVector, true)
  }
}

class IndexedArraySeq(values: IndexedSeq[Value[_]], override val materialized: Boolean) extends ArraySeq {

  override def toIterator(): Iterator[Value[_]] = values.iterator

  override def toSeq(): Seq[Value[_]] = values

  override def size(): Long = values.size

  override def isEmpty(): Boolean = values.isEmpty

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    if (index >= 0 && index < values.size) Some(values(index.toInt)) else None
  }
}

/**
 * Read once from an iterator, keeping what was read so it can be walked again.
 */
class IteratorArraySeq(iterator: Iterator[Value[_]]) extends ArraySeq {
  private lazy val stream = iterator.toStream

  override def materialized: Boolean = false

  override def toIterator(): Iterator[Value[_]] = stream.iterator
}

object ArraySeq {

  def empty: ArraySeq = apply(Vector(), true)

  def apply(values: Value[_]*): ArraySeq = apply(values, false)

  def apply(values: Seq[Value[_]], materialized: Boolean): ArraySeq = new IndexedArraySeq(values.toIndexedSeq, materialized)

  def apply(values: Seq[Value[_]], streaming: Boolean = false, materialized: Boolean = false): ArraySeq = {
    if (streaming) new IteratorArraySeq(values.iterator) else apply(values, materialized)
  }

  def apply(iterator: Iterator[Value[_]]): ArraySeq = new IteratorArraySeq(iterator)
}

/**
 * An array whose size is only known once read to the end (a streamed reader's array).
 */
abstract class UnBoundedArraySeq() extends ArraySeq
