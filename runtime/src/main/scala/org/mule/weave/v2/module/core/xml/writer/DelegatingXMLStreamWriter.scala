/*
 * Forwards each writer call unchanged to the wrapped writer, so a subclass can override only the
 * calls it wants to alter and inherit pass-through for the rest. It keeps no state of its own:
 * namespace bindings, prefixes and element nesting live in the wrapped writer, and exceptions from
 * that writer propagate as they are.
 */
package org.mule.weave.v2.module.core.xml.writer

import javax.xml.namespace.NamespaceContext

/**
 * writer is a public val, so callers and subclasses can reach the underlying writer directly and
 * bypass any overriding behaviour.
 */
abstract class DelegatingXMLStreamWriter(val writer: XmlStreamWriter) extends XmlStreamWriter {
  
  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartElement(localName: String): Unit = writer.writeStartElement(localName)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartElement(namespaceURI: String, localName: String): Unit = {
    this.writer.writeStartElement(namespaceURI, localName)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartElement(prefix: String, localName: String, namespaceURI: String): Unit = {
    this.writer.writeStartElement(prefix, localName, namespaceURI)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeEmptyElement(namespaceURI: String, localName: String): Unit = {
    this.writer.writeEmptyElement(namespaceURI, localName)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeEmptyElement(prefix: String, localName: String, namespaceURI: String): Unit = {
    this.writer.writeEmptyElement(prefix, localName, namespaceURI)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeEmptyElement(localName: String): Unit = this.writer.writeEmptyElement(localName)

  /**
   * Closes whichever element the wrapped writer has open. A subclass that overrides the
   * start-element calls must keep starts and ends paired for this to match.
   */
  @throws[javax.xml.stream.XMLStreamException]
  override def writeEndElement(): Unit = this.writer.writeEndElement()

  @throws[javax.xml.stream.XMLStreamException]
  override def writeEndDocument(): Unit = this.writer.writeEndDocument()

  /**
   * close and flush both act on the wrapped writer, so whatever it has buffered is handled there.
   */
  @throws[javax.xml.stream.XMLStreamException]
  override def close(): Unit = this.writer.close()

  @throws[javax.xml.stream.XMLStreamException]
  override def flush(): Unit = this.writer.flush()

  @throws[javax.xml.stream.XMLStreamException]
  override def writeAttribute(localName: String, value: String): Unit = {
    this.writer.writeAttribute(localName, value)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeAttribute(prefix: String, namespaceURI: String, localName: String, value: String): Unit = {
    this.writer.writeAttribute(prefix, namespaceURI, localName, value)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeAttribute(namespaceURI: String, localName: String, value: String): Unit = {
    this.writer.writeAttribute(namespaceURI, localName, value)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeNamespace(prefix: String, namespaceURI: String): Unit = {
    this.writer.writeNamespace(prefix, namespaceURI)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeDefaultNamespace(namespaceURI: String): Unit = {
    this.writer.writeDefaultNamespace(namespaceURI)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeComment(data: String): Unit = this.writer.writeComment(data)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeProcessingInstruction(target: String): Unit = {
    this.writer.writeProcessingInstruction(target)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeProcessingInstruction(target: String, data: String): Unit = {
    this.writer.writeProcessingInstruction(target, data)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeCData(data: String): Unit = this.writer.writeCData(data)

  /**
   * This is the one method beyond XMLStreamWriter. The CharSequence is handed over as is, without
   * being turned into a String here.
   */
  @throws[javax.xml.stream.XMLStreamException]
  override def writeCharSequenceAsCData(data : CharSequence): Unit = this.writer.writeCharSequenceAsCData(data)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeDTD(dtd: String): Unit = this.writer.writeDTD(dtd)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeEntityRef(name: String): Unit = this.writer.writeEntityRef(name)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartDocument(): Unit = this.writer.writeStartDocument()

  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartDocument(version: String): Unit = this.writer.writeStartDocument(version)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeStartDocument(encoding: String, version: String): Unit = {
    this.writer.writeStartDocument(encoding, version)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def writeCharacters(text: String): Unit = this.writer.writeCharacters(text)

  @throws[javax.xml.stream.XMLStreamException]
  override def writeCharacters(text: Array[Char], start: Int, len: Int): Unit = {
    this.writer.writeCharacters(text, start, len)
  }

  @throws[javax.xml.stream.XMLStreamException]
  override def getPrefix(uri: String): String = this.writer.getPrefix(uri)

  /**
   * Prefix and default-namespace bindings are recorded in the wrapped writer, so getPrefix answers
   * from the same bindings.
   */
  @throws[javax.xml.stream.XMLStreamException]
  override def setPrefix(prefix: String, uri: String): Unit = this.writer.setPrefix(prefix, uri)

  @throws[javax.xml.stream.XMLStreamException]
  override def setDefaultNamespace(uri: String): Unit = this.writer.setDefaultNamespace(uri)

  @throws[javax.xml.stream.XMLStreamException]
  override def setNamespaceContext(context: NamespaceContext): Unit = {
    this.writer.setNamespaceContext(context)
  }

  override def getNamespaceContext(): NamespaceContext = this.writer.getNamespaceContext

  @throws[IllegalArgumentException]
  override def getProperty(name: String) : Object = this.writer.getProperty(name)
  
}
