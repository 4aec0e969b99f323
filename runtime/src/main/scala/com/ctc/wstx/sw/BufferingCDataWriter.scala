/*
 * Collects characters, including the CDATA open and close markers, in a fixed-size buffer and
 * hands them to the underlying writer as raw text when the buffer is full or flush is called. The
 * companion object supplies a default size of 4096 characters.
 */
package com.ctc.wstx.sw

import scala.collection.mutable

class BufferingCDataWriter(writer: BaseStreamWriter, bufferSize: Int) {

  private val START_CDATA = "<![CDATA["
  private val END_CDATA = "]]>"
  private val buffer = new mutable.StringBuilder(bufferSize)

  def writeStartElement(): Unit = {
    writeCDataContent(START_CDATA)
  }

  def writeEndElement(): Unit = {
    writeCDataContent(END_CDATA)
  }

  def closeAndReopenElement(): Unit = {
    writeEndElement()
    writeStartElement()
  }

  def writeCDataContent(content: String): Unit = {
    content.foreach(writeCDataContent)
  }

  /**
   * Flushing before each append keeps the buffer at bufferSize characters or fewer. With
   * bufferSize 3, writing 'a', 'b', 'c', 'd' sends "abc" raw and keeps "d" until the next flush.
   */
  def writeCDataContent(char: Char): Unit = {
    if (buffer.size == bufferSize) {
      flushBuffer()
    }
    buffer.append(char)
  }

  private def flushBuffer() = {
    writer.writeRaw(buffer.toString())
    buffer.clear()
  }

  def flush(): Unit = {
    flushBuffer()
  }

}

object BufferingCDataWriter {

  val DEFAULT_BUFFER_SIZE = 4096

  def apply(writer: BaseStreamWriter): BufferingCDataWriter = {
    new BufferingCDataWriter(writer, DEFAULT_BUFFER_SIZE)
  }

  def apply(writer: BaseStreamWriter, bufferSize: Int): BufferingCDataWriter = {
    new BufferingCDataWriter(writer, bufferSize)
  }

}
