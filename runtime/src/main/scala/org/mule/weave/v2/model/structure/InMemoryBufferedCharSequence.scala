/*
 * Wraps a whole String as a BufferedCharSequence. Iteration yields the string as a single chunk,
 * and trim and subSequence return new wrappers over derived strings. String index errors are
 * rethrown as IndexOutOfBoundsException.
 */
package org.mule.weave.v2.model.structure

class InMemoryBufferedCharSequence(source: String) extends BufferedCharSequence {

  override def length(): Int = source.length

  /**
   * A negative len counts as shorter, giving 1. A shorter source gives the negative gap, so length
   * 3 against 5 gives -2.
   */
  override def lengthCompare(len: Int): Int = {
    if (len < 0)
      1
    else if (length == len)
      0
    else if (length > len)
      1
    else
      length - len
  }

  override def iterator(): Iterator[String] = {
    // An empty source yields no chunks rather than one empty chunk.
    if (source.isEmpty) {
      Iterator.empty
    } else {
      Iterator.single(source)
    }
  }

  override def trim: BufferedCharSequence = {
    InMemoryBufferedCharSequence(source.trim)
  }

  override def charAt(index: Int): Char = {
    try {
      source.charAt(index)
    } catch {
      case _: StringIndexOutOfBoundsException => throw new IndexOutOfBoundsException(s"Index out of range: $index")
    }
  }

  override def subSequence(beginIndex: Int, endIndex: Int): BufferedCharSequence = {
    try {
      InMemoryBufferedCharSequence(source.substring(beginIndex, endIndex))
    } catch {
      case _: StringIndexOutOfBoundsException => throw new IndexOutOfBoundsException(s"start: $beginIndex, end: $endIndex, length lower than end index")
    }
  }

  override def toString(): String = source
}

object InMemoryBufferedCharSequence {
  def apply(source: String): InMemoryBufferedCharSequence = new InMemoryBufferedCharSequence(source)
}
