/*
 * Strips an expected byte-order mark from the front of a stream. On the first read or skip it
 * consumes as many bytes as the mark has, drops them on a match, and otherwise replays them ahead
 * of the rest through the delegate.
 */
package org.mule.weave.v2.module.reader

import java.io.{ByteArrayInputStream, InputStream, SequenceInputStream}
import java.util

class BOMInputStream(toProcess: InputStream, bomMark: Array[Byte]) extends InputStream {

  private var bomHandled = false
  /**
   * Starts as the wrapped stream and is replaced by a replaying sequence only when the leading
   * bytes differ from the mark.
   */
  var delegate = toProcess

  /**
    * Reads the leading bytes once; when they are not the BOM they are put back in front of the stream.
    */
  def handleBom(): Unit = {
    if (!bomHandled) {
      bomHandled = true
      val actualBytes = new Array[Byte](bomMark.length)
      val readCount = toProcess.read(actualBytes)
      if (!util.Arrays.equals(bomMark, actualBytes)) {
        // A read returning -1 at end of stream becomes length 0, so nothing is replayed; if 2 of 3
        // bytes were read, those 2 are replayed.
        delegate = new SequenceInputStream(new ByteArrayInputStream(actualBytes, 0, math.max(readCount, 0)), toProcess)
      }
    }
  }

  override def read(b: Array[Byte]): Int = {
    handleBom()
    delegate.read(b)
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    handleBom()
    delegate.read(b, off, len)
  }

  override def skip(n: Long): Long = {
    handleBom()
    delegate.skip(n)
  }

  /**
   * Unlike the read and skip methods, this does not run the mark check first.
   */
  override def available(): Int = delegate.available()

  override def close(): Unit = delegate.close()

  override def mark(readlimit: Int): Unit = delegate.mark(readlimit)

  override def reset(): Unit = delegate.reset()

  override def markSupported(): Boolean = delegate.markSupported()

  override def read(): Int = {
    handleBom()
    delegate.read()
  }
}
