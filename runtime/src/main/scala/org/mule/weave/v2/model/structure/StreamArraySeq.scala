package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
  * This class represent an array that can be iterated lazily.
  */
private class StreamArraySeq(iter: Stream[Value[_]], val materialized: Boolean) extends UnBoundedArraySeq() {

  override def toIterator(): Iterator[Value[_]] = {
    iter.toIterator
  }

  /**
    * Returns the element that belongs to the given index.
    *
    * @param index the element index
    * @return the element
    */
  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    try {
      // Forces the stream up to index; indices past Int.MaxValue wrap when truncated to Int.
      Some(iter(index.toInt))
    } catch {
      case _: IndexOutOfBoundsException =>
        None
    }
  }

  /**
    * Returns the size of this sequence.
    *
    * @return the size of the array
    */
  override def size(): Long = iter.size

  override def toSeq(): Seq[Value[_]] = {
    // Returns the stream itself, so unread elements stay lazy.
    iter
  }
}
