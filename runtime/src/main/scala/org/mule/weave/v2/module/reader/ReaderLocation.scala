/*
 * Location for streamed input that describes itself by its reader and reports -1 for line and
 * column.
 */
package org.mule.weave.v2.module.reader

class StreamingReaderLocation(index: Long,
                              reader: SourceReader) extends ReaderLocation(index, reader) {

  override def locationString: String = {
    reader.toString
  }

  override def line: Int = -1

  override def column: Int = -1
}
