/*
 * Adapts a BaseStreamWriter to the XmlStreamWriter interface and passes almost every call through
 * unchanged. CDATA for a BufferedCharSequence takes its own path. It closes any pending start tag,
 * writes the section markers raw and writes the content raw chunk by chunk. When the writer's
 * content-validation property is set, the content is scanned for an embedded "]]>". The
 * fix-content property decides whether that is reported as an error or the section is split around
 * it.
 */
package com.ctc.wstx.sw

import java.io.IOException

import com.ctc.wstx.cfg.ErrorConsts
import com.ctc.wstx.exc.WstxIOException
import com.ctc.wstx.util.DataUtil
import javax.xml.namespace.NamespaceContext
import javax.xml.stream.XMLStreamException
import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.module.core.xml.writer.XmlStreamWriter

/**
 * Every call outside the CDATA path goes to the same BaseStreamWriter, so open elements and
 * namespace bindings live in that writer.
 */
class WstxXmlStreamWriter(writer: BaseStreamWriter) extends XmlStreamWriter {

  private val START_CDATA = "<![CDATA["
  private val END_CDATA = "]]>"

  // Read once from the underlying writer; an unset property counts as false
  lazy private val validateContent = Option(writer.getProperty("com.ctc.wstx.outputValidateContent")).exists(_.asInstanceOf[Boolean])
  /**
   * This is read only when validateContent is true. It decides whether an embedded "]]>" fails the
   * write or splits the section.
   */
  lazy private val fixContent = Option(writer.getProperty("com.ctc.wstx.outputFixContent")).exists(_.asInstanceOf[Boolean])

  override def writeStartElement(localName: String): Unit = {
    writer.writeStartElement(localName)
  }

  override def writeStartElement(namespaceURI: String, localName: String) = {
    writer.writeStartElement(namespaceURI, localName)
  }

  override def writeStartElement(prefix: String, localName: String, namespaceURI: String) = {
    writer.writeStartElement(prefix, localName, namespaceURI)
  }

  override def writeEmptyElement(namespaceURI: String, localName: String) = {
    writer.writeEmptyElement(namespaceURI, localName)
  }

  override def writeEmptyElement(prefix: String, localName: String, namespaceURI: String) = {
    writer.writeEmptyElement(prefix, localName, namespaceURI)
  }

  override def writeEmptyElement(localName: String) = {
    writer.writeEmptyElement(localName)
  }

  override def writeEndElement(): Unit = {
    writer.writeEndElement()
  }

  override def writeEndDocument(): Unit = {
    writer.writeEndDocument()
  }

  override def close(): Unit = {
    writer.close()
  }

  override def flush(): Unit = {
    writer.flush()
  }

  override def writeAttribute(localName: String, value: String) = {
    writer.writeAttribute(localName, value)
  }

  override def writeAttribute(prefix: String, namespaceURI: String, localName: String, value: String) = {
    writer.writeAttribute(prefix, namespaceURI, localName, value)
  }

  override def writeAttribute(namespaceURI: String, localName: String, value: String) = {
    writer.writeAttribute(namespaceURI, localName, value)
  }

  override def writeNamespace(prefix: String, namespaceURI: String) = {
    writer.writeNamespace(prefix, namespaceURI)
  }

  override def writeDefaultNamespace(namespaceURI: String) = {
    writer.writeDefaultNamespace(namespaceURI)
  }

  override def writeComment(data: String): Unit = {
    writer.writeComment(data)
  }

  override def writeProcessingInstruction(target: String): Unit = {
    writer.writeProcessingInstruction(target)
  }

  override def writeProcessingInstruction(target: String, data: String): Unit = {
    writer.writeProcessingInstruction(target, data)
  }

  override def writeCData(data: String): Unit = {
    writeCharSequenceAsCData(data)
  }

  /**
   * A String goes straight to the underlying writer's own CDATA handling.
   */
  def writeCharSequenceAsCData(data: String): Unit = {
    writer.writeCData(data)
  }

  /**
   * Only a BufferedCharSequence is streamed through the local path. Any other sequence is first
   * turned into a whole String.
   */
  override def writeCharSequenceAsCData(data: CharSequence): Unit = {
    data match {
      case str: String => writer.writeCData(str)
      case bfc:BufferedCharSequence => writeBufferedCharSequenceCData(bfc)
      case _ => writer.writeCData(data.toString())
    }
  }

  @throws[XMLStreamException]
  private def writeBufferedCharSequenceCData(data: BufferedCharSequence) = {
    // Marks output as started on the underlying writer and closes any pending start tag, so the
    // raw CDATA text is not written inside an unfinished tag.
    writer.mAnyOutput = true
    // Perhaps we are in an open start element?
    if (writer.mStartElementOpen) writer.closeStartElement(writer.mEmptyElement)
    // Lets the underlying writer check its state before any CDATA text goes out.
    writer.verifyWriteCData()

    // A non-negative result marks where invalid content was found
    val ix = try
      writeCData(data)
    catch {
      case ioe: IOException =>
        throw new WstxIOException(ioe)
    }
    if (ix >= 0) { // problems?
      // When this report is raised, the opening marker and any content flushed earlier have
      // already been written raw, and no closing marker has been written.
      BaseStreamWriter.reportNwfContent(ErrorConsts.WERR_CDATA_CONTENT, DataUtil.Integer(ix))
    }
  }

  /**
   * The closing marker is added only when the content returns -1. A section that fails validation
   * is therefore left open.
   */
  private def writeCData(data: BufferedCharSequence): Int = {
    writer.writeRaw(START_CDATA)
    val idx = writeCDataContent(data)
    if (idx < 0) {
      writer.writeRaw(END_CDATA)
    }
    idx
  }

  /**
   * Returns -1 on success. When validation is on and fixing is off, it returns the zero-based
   * offset of the first "]]>". Without validation, each chunk is written raw and is not checked.
   */
  private def writeCDataContent(content: BufferedCharSequence): Int = {
    if (!validateContent) {
      content.foreach(chars => writer.writeRaw(chars))
      -1
    } else {
      // A fresh buffer per call carries the characters. lastChar and antepenultimateChar hold the
      // previous two characters across chunk boundaries, so a "]]>" split between chunks is still
      // found.
      val bWriter = BufferingCDataWriter(writer)
      var lastChar: Option[Char] = None
      var antepenultimateChar: Option[Char] = None
      var index = 0
      val iterator = content.iterator
      var chars: String = null
      while (iterator.hasNext) {
        chars = iterator.next()
        for (bufferIndex <- 0 until chars.length) {
          val char = chars.charAt(bufferIndex)
          if (char == '>') {
            // "]]>" inside the content: either fail or split the CDATA section
            if (lastChar.contains(']') && antepenultimateChar.contains(']')) {
              if (!fixContent) {
                // For content "a]]>b", the '>' arrives at index 3, so the returned offset 1 points
                // at the first ']'.
                return index - 2
              }
              // With fixing on, "a]]>b" comes out as "a]]]]><![CDATA[>b". The pending "a]]" is
              // flushed, then "]]>" and a new opening marker are buffered ahead of the '>'.
              bWriter.flush()
              bWriter.closeAndReopenElement()
            }
            bWriter.writeCDataContent(char)
          } else {
            bWriter.writeCDataContent(char)
          }
          antepenultimateChar = lastChar
          lastChar = Some(char)
          index += 1
        }
      }
      // Sends out the rest of the buffer before the caller writes the closing marker raw. Without
      // this flush, "]]>" would land ahead of the buffered text.
      bWriter.flush()
      -1
    }
  }

  override def writeDTD(dtd: String): Unit = {
    writer.writeDTD(dtd)
  }

  override def writeEntityRef(name: String): Unit = {
    writer.writeEntityRef(name)
  }

  override def writeStartDocument(): Unit = {
    writer.writeStartDocument()
  }

  override def writeStartDocument(version: String): Unit = {
    writer.writeStartDocument(version);
  }

  override def writeStartDocument(encoding: String, version: String): Unit = {
    writer.writeStartDocument(encoding, version)
  }

  override def writeCharacters(text: String): Unit = {
    writer.writeCharacters(text)
  }

  override def writeCharacters(text: Array[Char], start: Int, len: Int): Unit = {
    writer.writeCharacters(text, start, len)
  }

  override def getPrefix(uri: String): String = {
    writer.getPrefix(uri)
  }

  override def setPrefix(prefix: String, uri: String): Unit = {
    writer.setPrefix(prefix, uri)
  }

  override def setDefaultNamespace(uri: String): Unit = {
    writer.setDefaultNamespace(uri)
  }

  override def setNamespaceContext(context: NamespaceContext): Unit = {
    writer.setNamespaceContext(context)
  }

  override def getNamespaceContext(): NamespaceContext = writer.getNamespaceContext

  override def getProperty(name: String): AnyRef = writer.getProperty(name)
}
