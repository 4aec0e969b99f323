/*
 * Backs a NameSeq with a Seq, answering size, stream and index from it directly. Any non-fatal
 * lookup failure, such as an index out of range, becomes None.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext

import scala.util.Try

private class SeqNameSeq(value: Seq[NameValuePair]) extends NameSeq {

  override def toIterator(): Iterator[NameValuePair] = value.toIterator

  override def size()(implicit ctx: EvaluationContext): Int = value.length

  override def apply(index: Int)(implicit ctx: EvaluationContext): Option[NameValuePair] = {
    Try(value(index)).toOption
  }

  override def toStream(): Stream[NameValuePair] = value.toStream

}
