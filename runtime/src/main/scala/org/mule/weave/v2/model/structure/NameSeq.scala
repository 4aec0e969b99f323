/*
 * Defines a sequence of name-value pairs over one abstract operation, toIterator; streaming,
 * lookup, size, emptiness and indexing each call it again. The companion picks an iterator-backed
 * or Seq-backed implementation by argument type.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

trait NameSeq {

  def toStream(): Stream[NameValuePair] = {
    toIterator().toStream
  }

  def toIterator(): Iterator[NameValuePair]

  def keyValueOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[NameValuePair] = {
    // The key is evaluated once, and the first pair whose evaluated name it matches wins.
    val keyToSearch = key.evaluate
    toIterator().find { nameValuePair =>
      keyToSearch.matches(nameValuePair._1.evaluate)
    }
  }

  def size()(implicit ctx: EvaluationContext): Int = toIterator().size

  def isEmpty: Boolean = toIterator().isEmpty

  def apply(index: Int)(implicit ctx: EvaluationContext): Option[NameValuePair] = {
    IteratorHelper(index, toIterator())
  }
}

object NameSeq {

  def empty: NameSeq = NameSeq(Iterator.empty)

  def apply(seq: Iterator[NameValuePair]): NameSeq = new IteratorNameSeq(seq)

  def apply(seq: Seq[NameValuePair]): NameSeq = new SeqNameSeq(seq)

}
