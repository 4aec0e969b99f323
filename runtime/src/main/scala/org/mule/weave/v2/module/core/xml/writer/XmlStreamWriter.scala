package org.mule.weave.v2.module.core.xml.writer

import javax.xml.stream.{XMLStreamException, XMLStreamWriter}

/**
 * This extends the StAX writer with a CData write that accepts any CharSequence, not only a
 * String.
 */
trait XmlStreamWriter extends XMLStreamWriter {

  /**
   * Write a CData section with the data given
   *
   * @param data the data in the CData section
   * @throws XMLStreamException
   */
  @throws[XMLStreamException]
  def writeCharSequenceAsCData(data: CharSequence): Unit

}
