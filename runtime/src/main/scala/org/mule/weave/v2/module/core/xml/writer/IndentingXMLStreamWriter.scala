package org.mule.weave.v2.module.core.xml.writer

/**
 * Puts each element on its own line, indented two spaces a level. An element holding text keeps
 * it on its line (`<a>text</a>`), so indentation never changes text content.
 */
class IndentingXMLStreamWriter(delegate: XmlStreamWriter) extends DelegatingXMLStreamWriter(delegate) {

  private var depth = 0
  // Whether the element being closed had child elements (then its end tag goes on a new line).
  private var hadChildren = List[Boolean]()
  private var started = false

  private def newLine(): Unit = {
    if (started) writer.writeCharacters("\n" + "  " * depth)
    started = true
  }

  private def beforeStart(): Unit = {
    hadChildren match {
      case _ :: rest => hadChildren = true :: rest
      case Nil =>
    }
    newLine()
  }

  private def start(): Unit = {
    hadChildren = false :: hadChildren
    depth += 1
  }

  override def writeStartDocument(): Unit = { super.writeStartDocument(); started = true }

  override def writeStartDocument(version: String): Unit = { super.writeStartDocument(version); started = true }

  override def writeStartDocument(encoding: String, version: String): Unit = { super.writeStartDocument(encoding, version); started = true }

  override def writeDTD(dtd: String): Unit = { newLine(); super.writeDTD(dtd) }

  override def writeStartElement(localName: String): Unit = { beforeStart(); super.writeStartElement(localName); start() }

  override def writeStartElement(namespaceURI: String, localName: String): Unit = { beforeStart(); super.writeStartElement(namespaceURI, localName); start() }

  override def writeStartElement(prefix: String, localName: String, namespaceURI: String): Unit = { beforeStart(); super.writeStartElement(prefix, localName, namespaceURI); start() }

  override def writeEmptyElement(localName: String): Unit = { beforeStart(); super.writeEmptyElement(localName) }

  override def writeEmptyElement(namespaceURI: String, localName: String): Unit = { beforeStart(); super.writeEmptyElement(namespaceURI, localName) }

  override def writeEmptyElement(prefix: String, localName: String, namespaceURI: String): Unit = { beforeStart(); super.writeEmptyElement(prefix, localName, namespaceURI) }

  override def writeEndElement(): Unit = {
    depth -= 1
    if (hadChildren.headOption.contains(true)) newLine()
    hadChildren = hadChildren.drop(1)
    super.writeEndElement()
  }
}
