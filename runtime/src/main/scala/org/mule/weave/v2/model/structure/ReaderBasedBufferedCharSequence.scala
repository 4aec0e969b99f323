/*
 * Presents the chunks produced by a BufferedCharSequenceReader as one indexed character sequence,
 * without holding the whole text at once. Only one chunk is kept, together with its global index
 * range and the reader position after it. charAt walks forward chunk by chunk and restarts from
 * the first chunk for an earlier index. length reads to the end once and caches the result.
 * toString reads everything into an InMemoryBufferedCharSequence, which charAt, subSequence, trim
 * and iterator then delegate to.
 */
package org.mule.weave.v2.model.structure

class ReaderBasedBufferedCharSequence[T <: BufferedCharSequenceReaderPosition](reader: BufferedCharSequenceReader[T]) extends BufferedCharSequence {

  /**
   * Set only by toString; once present, index and slicing calls answer from it instead of the
   * reader.
   */
  private var _inMemoryBufferedCharSequence: InMemoryBufferedCharSequence = _
  /**
   * -1 means the length is still unknown; it is fixed the first time any walk finds no further
   * chunk.
   */
  private var _bufferedCharSequenceLength: Int = -1
  /**
   * The one chunk currently held; null before the first read and after resetCharBuffer.
   */
  private var _charSequenceBuffer: ReaderBasedCharSequenceBuffer[T] = _

  override def length(): Int = {
    // Resumes from the held chunk when there is one, otherwise starts over. With chunks "ab" and
    // "cde" the last range is 2..4, so the length is 5.
    if (_bufferedCharSequenceLength == -1) {
      if (_charSequenceBuffer == null) {
        reader.reset()
      }
      var maybeCharBuffer = nextCharBuffer(_charSequenceBuffer)
      while (maybeCharBuffer.nonEmpty) {
        _charSequenceBuffer = maybeCharBuffer.get
        maybeCharBuffer = nextCharBuffer(_charSequenceBuffer)
      }
      if (_charSequenceBuffer != null) {
        _bufferedCharSequenceLength = _charSequenceBuffer.charsIndexRange.to + 1
      } else {
        _bufferedCharSequenceLength = 0
      }
    }
    _bufferedCharSequenceLength
  }

  override def charAt(index: Int): Char = {
    if (index < 0) {
      throw new IndexOutOfBoundsException("Index out of range: " + index)
    }
    // Once the length is known, out-of-range indexes are rejected without touching the reader.
    if (_bufferedCharSequenceLength != -1 && index >= _bufferedCharSequenceLength) {
      throw new IndexOutOfBoundsException("Index out of range: " + index)
    }
    if (_inMemoryBufferedCharSequence != null) {
      try {
        return _inMemoryBufferedCharSequence.charAt(index)
      } catch {
        // Rethrown as the plain IndexOutOfBoundsException that the reader-backed path also throws.
        case _: StringIndexOutOfBoundsException => {
          throw new IndexOutOfBoundsException("Index out of range: " + index)
        }
      }
    }

    // Chunks are only walked forward, so an index before the held chunk, or having no chunk,
    // restarts from the first chunk.
    if (_charSequenceBuffer == null || _charSequenceBuffer.charsIndexRange.from > index) {
      resetCharBuffer()
      val maybeCharBuffer = nextCharBuffer(_charSequenceBuffer)
      if (maybeCharBuffer.isDefined) {
        _charSequenceBuffer = maybeCharBuffer.get
      } else if (_bufferedCharSequenceLength == -1) {
        if (_charSequenceBuffer != null) {
          _bufferedCharSequenceLength = _charSequenceBuffer.charsIndexRange.to + 1
        } else {
          _bufferedCharSequenceLength = 0
        }
      }
    }

    // Loads the next chunk on each miss and retries. At end of input the length gets fixed, so the
    // retry throws rather than looping. With chunk 0..1 held and chunks "ab","cde", index 3 loads
    // 2..4 and returns 'd'.
    def charAtBuffer(index: Int): Char = {
      if (_bufferedCharSequenceLength != -1 && index >= _bufferedCharSequenceLength) {
        throw new IndexOutOfBoundsException("Index out of range: " + index)
      }
      if (_charSequenceBuffer.charsIndexRange.contains(index)) {
        _charSequenceBuffer.charAt(index)
      } else {
        //Next buffer
        val maybeCharBuffer = nextCharBuffer(_charSequenceBuffer)
        if (maybeCharBuffer.isDefined) {
          _charSequenceBuffer = maybeCharBuffer.get
        } else if (_bufferedCharSequenceLength == -1) {
          if (_charSequenceBuffer != null) {
            _bufferedCharSequenceLength = _charSequenceBuffer.charsIndexRange.to + 1
          } else {
            _bufferedCharSequenceLength = 0
          }
        }
        charAtBuffer(index)
      }
    }

    charAtBuffer(index)

  }

  /**
   * Returns 0 when equal, 1 when longer, or the negative shortfall when shorter. A negative len
   * always compares as longer.
   */
  override def lengthCompare(len: Int): Int = {
    if (len < 0) {
      return 1
    }
    if (_bufferedCharSequenceLength != -1) {
      if (_bufferedCharSequenceLength == len) {
        return 0
      } else if (_bufferedCharSequenceLength > len) {
        return 1
      } else {
        return _bufferedCharSequenceLength - len
      }
    }
    // With no known length, chunk lengths are summed and the loop stops early once the total
    // passes len, so the reader need not be read to the end.
    var i: Int = 0
    val it = iterator()
    while (it.hasNext) {
      if (i > len) {
        return 1
      }
      i += it.next().length
    }
    i - len
  }

  override def iterator(): Iterator[String] = {
    // In case we materialized it, we don't need to buffer it again
    if (inMemory) {
      _inMemoryBufferedCharSequence.iterator()
    } else {
      return new Iterator[String] {

        private var cb: ReaderBasedCharSequenceBuffer[T] = _

        init()

        private def init() = {
          reader.reset()
          loadBuffer()
        }

        override def hasNext: Boolean = cb != null

        // The following chunk is loaded before the current one is returned, so hasNext reflects
        // what is left.
        override def next(): String = {
          if (hasNext) {
            val current = cb
            loadBuffer()
            current.chars.toString
          } else {
            // Follows the standard iterator contract by throwing NoSuchElementException.
            Iterator.empty.next()
          }
        }

        private def loadBuffer() = {
          val maybeCharBuffer = nextCharBuffer(cb)
          cb = maybeCharBuffer.orNull
        }
      }
    }
  }

  override def subSequence(beginIndex: Int, endIndex: Int): BufferedCharSequence = subSequence(beginIndex, endIndex, true)

  private def subSequence(beginIndex: Int, endIndex: Int, lengthValidation: Boolean): BufferedCharSequence = {
    if (beginIndex < 0 || endIndex < 0 || beginIndex > endIndex) {
      throw new IndexOutOfBoundsException("start: " + beginIndex + ", end: " + endIndex)
    } else {
      //We need to validate the length because the current implementation is predicated
      //on the premise that subSequence means that the end index will be smaller than the
      //length of the char sequence
      if (lengthValidation && lengthCompare(endIndex) < 0) {
        throw new IndexOutOfBoundsException("start: " + beginIndex + ", end: " + endIndex + ", length lower than end index")
      }
      if (_inMemoryBufferedCharSequence != null) {
        return _inMemoryBufferedCharSequence.subSequence(beginIndex, endIndex)
      } else {
        // In case it is not computed we will lazily evaluate it
        BufferedCharSequenceSubSequence(this, beginIndex, endIndex - beginIndex)
      }
    }
  }

  override def trim: BufferedCharSequence = {
    if (_inMemoryBufferedCharSequence != null) {
      return _inMemoryBufferedCharSequence.trim
    }
    // Characters at or below a space are stripped from both ends, as String.trim does. length()
    // reads the whole input first.
    var beginIndex = 0
    var endIndex = length()
    while (beginIndex < endIndex && charAt(beginIndex) <= ' ') {
      beginIndex = beginIndex + 1
    }
    while (beginIndex < endIndex && charAt(endIndex - 1) <= ' ') {
      endIndex = endIndex - 1
    }
    if (beginIndex > 0 || endIndex < this.length()) {
      // The bounds already lie within the known length, so the length check is skipped.
      subSequence(beginIndex, endIndex, lengthValidation = false)
    } else {
      this
    }
  }

  private def resetCharBuffer(): Unit = {
    reader.reset()
    _charSequenceBuffer = null
  }


  /**
   * Ranges continue from the previous chunk: after 0..1, a chunk "cde" gets 2..4. The position is
   * taken after the read, so seeking to it resumes after this chunk.
   */
  private def nextCharBuffer(cb: ReaderBasedCharSequenceBuffer[T]): Option[ReaderBasedCharSequenceBuffer[T]] = {
    val maybeCharSequence = readCharBuffer(cb)
    if (maybeCharSequence.isEmpty) {
      return Option.empty
    }

    val currentLength = if (cb != null) {
      cb.charsIndexRange.to + 1
    } else {
      0
    }
    val cs = maybeCharSequence.get
    val from = currentLength
    val to = from + cs.length - 1
    val charsIndexRange = CharsIndexRange(from, to)
    Some(ReaderBasedCharSequenceBuffer(reader.position(), cs, charsIndexRange))
  }

  private def readCharBuffer(cb: ReaderBasedCharSequenceBuffer[T]): Option[String] = {
    seekReader(cb)
    reader.readChunk()
  }

  /**
   * A null chunk means no seek; callers reset the reader first so that the read starts at the
   * beginning.
   */
  private def seekReader(cb: ReaderBasedCharSequenceBuffer[T]) = {
    if (cb != null) {
      reader.seek(cb.position)
    }
  }


  override def toString(): String = {
    if (_inMemoryBufferedCharSequence == null) {
      // If no walk has fixed the length yet, the materialized text supplies it.
      _inMemoryBufferedCharSequence = InMemoryBufferedCharSequence(readAll())
      if (_bufferedCharSequenceLength == -1) {
        _bufferedCharSequenceLength = _inMemoryBufferedCharSequence.length()
      }
    }
    _inMemoryBufferedCharSequence.toString
  }

  override def inMemory: Boolean = {
    _inMemoryBufferedCharSequence != null && _inMemoryBufferedCharSequence.inMemory
  }

  private def readAll(): String = {
    reader.readAll()
  }

  private case class ReaderBasedCharSequenceBuffer[T <: BufferedCharSequenceReaderPosition](position: T, chars: CharSequence,
                                                                                            charsIndexRange: CharsIndexRange) {

    /**
     * Turns a global index into an offset inside this chunk's own characters.
     */
    def charAt(index: Int): Char = {
      val idx = index - charsIndexRange.from
      chars.charAt(idx)
    }
  }

  private case class CharsIndexRange(from: Int, to: Int) {
    /**
     * Both bounds are inclusive, matching how ranges are built from the previous end plus one.
     */
    def contains(index: Int): Boolean = {
      index >= from && index <= to
    }
  }

}

object ReaderBasedBufferedCharSequence {
  def apply[T <: BufferedCharSequenceReaderPosition](reader: BufferedCharSequenceReader[T]) =
    new ReaderBasedBufferedCharSequence[T](reader)
}
