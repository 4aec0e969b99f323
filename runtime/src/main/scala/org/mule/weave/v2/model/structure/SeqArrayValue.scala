/*
 * Provides an ArraySeq backed by a Scala Seq, with a flag saying whether its elements are already
 * materialized. Append and prepend build new ArraySeqs and keep that flag true by materializing
 * the added value. Concat flattens into an array-backed sequence when the right side is array- or
 * Seq-backed, and composes the two otherwise.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

private class SeqArrayValue(seq: Seq[Value[_]], val materialized: Boolean) extends ArraySeq {
  override def append(valueToAppend: Value[_])(implicit ctx: EvaluationContext): ArraySeq = {
    if (materialized) {
      // The new value is materialized here so the true flag still holds for the result.
      ArraySeq(seq :+ valueToAppend.materialize(ctx), true)
    } else {
      ArraySeq(seq :+ valueToAppend)
    }
  }

  override def prepend(valueToPrepend: Value[_])(implicit ctx: EvaluationContext): ArraySeq = {
    if (materialized) {
      ArraySeq(valueToPrepend.materialize(ctx) +: seq, true)
    } else {
      ArraySeq(valueToPrepend +: seq)
    }
  }

  override def materialize()(implicit ctx: EvaluationContext): ArraySeq = {
    // A materialized sequence skips the base class work and returns itself.
    if (materialized) {
      this
    } else {
      super.materialize()
    }
  }

  override def toIterator(): Iterator[Value[_]] = {
    seq.iterator
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    // Any exception from the lookup, such as an out-of-range index, yields None.
    try {
      Some(seq(index.toInt))
    } catch {
      case _: Exception => None
    }
  }

  override def size()(implicit ctx: EvaluationContext): Long = seq.size.toLong

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = seq.isEmpty

  override def toSeq(): Seq[Value[_]] = seq

  override def concat(rightArray: ArraySeq): ArraySeq = {
    if (rightArray.isInstanceOf[ArrayArraySeq]) {
      val seq2 = rightArray.asInstanceOf[ArrayArraySeq]
      // The joined result counts as materialized only when both sides were.
      ArrayArraySeq.concatArrays(this.toArray, seq2.toArray, this.materialized && seq2.materialized)
    } else {
      if (rightArray.isInstanceOf[SeqArrayValue]) {
        val seq2 = rightArray.asInstanceOf[SeqArrayValue]
        ArrayArraySeq.concatArrays(this.toArray, seq2.toArray, this.materialized && seq2.materialized)
      } else {
        // Right sides of other kinds are not copied into an array.
        CompositeArraySeq(this, rightArray)
      }
    }
  }
}
