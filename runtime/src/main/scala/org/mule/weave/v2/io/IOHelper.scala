package org.mule.weave.v2.io

import java.io.InputStream
import java.io.OutputStream

object IOHelper {

  /**
   * Copies everything left in input to output, in blocks; gives the number of bytes copied.
   */
  def copyLarge(input: InputStream, output: OutputStream): Long = {
    val buffer = new Array[Byte](8 * 1024)
    var count = 0L
    var n = input.read(buffer)
    while (n != -1) {
      output.write(buffer, 0, n)
      count += n
      n = input.read(buffer)
    }
    count
  }
}
