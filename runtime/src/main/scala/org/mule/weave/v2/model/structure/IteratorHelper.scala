/*
 * Reads iterators by advancing them, so each call consumes the elements it passes over.
 */
package org.mule.weave.v2.model.structure

object IteratorHelper {

  def sizeOf(iterator: Iterator[_]): Long = {
    var result = 0l
    while (iterator.hasNext) {
      iterator.next()
      result += 1
    }
    result
  }

  /**
   * Index 2 skips two elements and returns the third. A negative index skips none and gives the
   * first, and too few elements give None.
   */
  def apply[T](index: Long, value: Iterator[T]): Option[T] = {
    var i = 0L
    while (i < index && value.hasNext) {
      value.next()
      i += 1
    }
    if (value.hasNext) {
      Some(value.next())
    } else {
      None
    }
  }

  def valueAt[T <: AnyRef](index: Long, value: Iterator[T]): T = {
    var i = 0L;
    while (i < index && value.hasNext) {
      value.next()
      i += 1
    }
    if (value.hasNext) {
      value.next()
    } else {
      null.asInstanceOf[T]
    }
  }

}
