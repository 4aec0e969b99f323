/*
 * Collects characters into a char array that is kept between uses, so many strings can be built
 * without allocating a new buffer each time. toStringAndReset copies out what was written and
 * rewinds the position, while reset only rewinds.
 */
package org.mule.weave.v2.module.core.common

import java.util

final class ReusableStringBuilder(val initialCapacity: Int) {
  private var buf = new Array[Char](initialCapacity)
  private var pos = 0

  def append(c: Char): Unit = {
    if (pos == buf.length) buf = util.Arrays.copyOf(buf, buf.length * 2)
    buf(pos) = c
    pos += 1
  }

  def append(src: Array[Char], srcPos: Int, length: Int): Unit = {
    if (pos + length > buf.length) {
      var newSize = buf.length * 2
      // Doubling repeats until the whole chunk fits. For example, with capacity 4, pos 3 and
      // length 10, the capacity grows from 4 to 8 to 16.
      while (pos + length > newSize) newSize *= 2
      buf = util.Arrays.copyOf(buf, newSize)
    }
    System.arraycopy(src, srcPos, buf, pos, length)
    pos += length
  }

  def hasContent: Boolean = pos != 0

  def reset(): Unit = {
    pos = 0
  }

  def toStringAndReset: String = if (pos > 0) {
    val s = new String(buf, 0, pos)
    pos = 0
    s
  }
  else ReusableStringBuilder.EMPTY
}

object ReusableStringBuilder {
  private val EMPTY = ""
}
