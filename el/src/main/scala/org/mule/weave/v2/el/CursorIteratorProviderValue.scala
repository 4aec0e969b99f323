/*
 * Wraps a CursorIteratorProvider as a DataWeave array value whose elements are read through a
 * CursorIteratorArraySeq over a cursor opened from that provider.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.streaming.`object`.CursorIterator
import org.mule.runtime.api.streaming.`object`.CursorIteratorProvider
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.pojo.reader.JavaArrayValue

/**
  * Decorates CursorIteratorProvider values iterator so we can stream out
  */
class CursorIteratorProviderValue(cursorProvider: CursorIteratorProvider, loc: () => String) extends JavaArrayValue {
  override def underlying()(implicit ctx: EvaluationContext): Any = cursorProvider

  override val locationString: () => String = loc

  /**
   * Every evaluation opens its own cursor, so separate reads never share one cursor, while
   * underlying hands back the provider itself.
   */
  override def evaluate(implicit ctx: EvaluationContext): T = {
    new CursorIteratorArraySeq(cursorProvider.openCursor().asInstanceOf[CursorIterator[Any]], loc)
  }
}
