package org.mule.weave.v2.module.core.xml.reader.memory

import javax.xml.stream.XMLStreamConstants.CDATA
import javax.xml.stream.XMLStreamConstants.CHARACTERS
import javax.xml.stream.XMLStreamConstants.DTD
import javax.xml.stream.XMLStreamConstants.END_DOCUMENT
import javax.xml.stream.XMLStreamConstants.END_ELEMENT
import javax.xml.stream.XMLStreamConstants.START_ELEMENT
import javax.xml.stream.XMLStreamReader
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.MaterializedObjectValue
import org.mule.weave.v2.model.values.NullValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.xml.reader.XmlDTDInfo
import org.mule.weave.v2.module.core.xml.reader.XmlReaderSettings
import org.mule.weave.v2.module.writer.WriterHelper.TEXT_FIELD_NAME

import scala.annotation.switch
import scala.collection.mutable.ArrayBuffer

object InMemoryXmlParserHelper extends BaseInMemoryXmlParser {

  def parseValue(reader: XMLStreamReader, settings: XmlReaderSettings)(implicit ctx: org.mule.weave.v2.model.EvaluationContext): Value[_] = {

    val honourMixedContentStructure = ctx.serviceManager.settingsService.xmlReader.honourMixedContentStructure
    val stack: ArrayBuffer[XmlNode] = new ArrayBuffer[XmlNode](32)
    var result: Value[_] = null
    //In order to parse it I need a way to tell the children to be added to the root
    stack += new XmlNode()
    //We need to handle the case where the stringNode is set on an element with children, in which case we will have a special TEXT key

    var dtdInfo: Option[XmlDTDInfo] = None
    // Computed once per parse. With either the blank or the empty option, an element with no text
    // and no children becomes null; otherwise it becomes an empty string.
    val defaultTextNode: Value[_] = settings.nullValueOn match {
      case Some(s) =>
        if (XmlReaderSettings.BLANK_OPTION == s) {
          NullValue
        } else if (XmlReaderSettings.EMPTY_OPTION == s) {
          NullValue
        } else {
          toStringValue(isCData = false, "")
        }
      case _ => toStringValue(isCData = false, "")
    }

    // The loop ends at END_DOCUMENT or when the stack empties, so events after that point are
    // never read.
    while (reader.hasNext && result == null) {
      (reader.next(): @switch) match {
        case START_ELEMENT =>
          // Text seen before a child element is flushed now as a TEXT entry, so it keeps its place
          // among the children. Clearing stringNode makes later text start a new entry.
          if (honourMixedContentStructure) {
            if (stack.last.stringNode != null) {
              val (stringNode, isCdata) = stack.last.stringNode.convertToStringValue(settings)
              // CDATA text is always kept. Plain text is dropped when conversion yields null under
              // the nullValueOn setting.
              if (isCdata) {
                stack.last.children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringNode))
              } else if (NullValue != stringNode) {
                stack.last.children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringNode))
              }
            }
            stack.last.stringNode = null
          }

          // As for attributes, an empty or missing namespace URI is no namespace.
          val ns = Option(reader.getNamespaceURI).filter(_.nonEmpty).map(uri => Namespace(reader.getPrefix, uri))
          // A missing attribute gives null, which parseBoolean reads as false. Only a
          // case-insensitive "true" marks the element as nil.
          val isNullValue = java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))

          // Attributes must be read here while the reader is still on the start element.
          val attr = readAttributes(reader)
          val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), UnknownLocationCapable, attr)
          stack += new XmlNode(key, new ArrayBuffer[KeyValuePair](32), isNullValue)
        case END_ELEMENT =>
          // After this pop the parent element is stack.last, so the finished value is attached to
          // it below.
          val node = stack.remove(stack.size - 1)
          var value: Value[_] =
            if (!honourMixedContentStructure) {
              var isCData = false
              var content: String = ""
              if (node.stringNode != null) {
                val unified = node.stringNode.unifiedContent
                content = unified._1
                isCData = unified._2
              }

              if (node.children.isEmpty) {
                // The nil flag only takes effect when there are no children. A nil element with
                // children still becomes an object.
                if (node.isNull) {
                  NullValue
                } else {
                  settings.nullValueOn match {
                    case Some(s) =>
                      // For example, "  " becomes null with the blank option but stays the string
                      // "  " with the empty option.
                      if (XmlReaderSettings.BLANK_OPTION == s && content.trim().isEmpty) {
                        NullValue
                      } else if (XmlReaderSettings.EMPTY_OPTION == s && content.isEmpty) {
                        NullValue
                      } else {
                        toStringValue(isCData, content)
                      }
                    case _ => toStringValue(isCData, content)
                  }
                }
              } else {
                // Without mixed content, all text of the element is merged into one TEXT entry
                // placed after its children. Whitespace-only text is dropped.
                if (content.trim().nonEmpty) {
                  val stringValue = toStringValue(isCData, content)
                  node.children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringValue))
                }
                new MaterializedObjectValue(node.children, UnknownLocationCapable)
              }
            } else {
              //Mixed content is honoured: text between children is kept as TEXT entries
              if (node.children.isEmpty) {
                if (node.isNull) {
                  NullValue
                } else {
                  //Only String node is defined
                  if (node.stringNode != null) {
                    node.stringNode.convertToStringValue(settings)._1
                  } else {
                    //No string node and no key value pairs: use the default text node
                    defaultTextNode
                  }
                }
              } else {
                if (node.stringNode != null) {
                  val (stringNode, isCdata) = node.stringNode.convertToStringValue(settings)
                  if (isCdata) {
                    //If it is CDATA we need to add the text content
                    node.children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringNode))
                  } else if (NullValue != stringNode) {
                    //Otherwise only non-null text is added
                    node.children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringNode))
                  }
                }
                new MaterializedObjectValue(node.children, UnknownLocationCapable)
              }
            }

          if (stack.isEmpty) {
            //As we prepend one element before the start we will have this node with the result
            result = value
          } else {
            val keyValuePairValue = KeyValuePair(node.key, value)
            stack.last.children += keyValuePairValue
          }
        case CHARACTERS =>
          //Append the text content to the current node
          val text = reader.getText
          appendToStringNode(stack.last, isCData = false, text = text)
        case CDATA =>
          //Append the CDATA content to the current node
          val text = reader.getText
          appendToStringNode(stack.last, isCData = true, text = text)
        case END_DOCUMENT =>
          //Create the document, this should be the last element read
          val schema = dtdInfo.map(_.toSchemaValue)
          // The placeholder node pushed at the start holds the root element as its only child. Any
          // DTD info becomes the document's schema.
          result = new MaterializedObjectValue(stack.last.children, UnknownLocationCapable, ObjectType.withSchema(schema))
        case DTD =>
          // The DTD is read only when the setting allows it; otherwise no schema is attached.
          if (ctx.serviceManager.settingsService.xmlReader.parseDtd) {
            dtdInfo = readDTDInfo(reader)
          }
        case _ =>
      }
    }
    result
  }

  /**
   * Consecutive CHARACTERS and CDATA events are merged into the same StringNode rather than
   * creating one per event.
   */
  private def appendToStringNode(node: XmlNode, isCData: Boolean, text: String): Unit = {
    if (node.stringNode == null) {
      node.stringNode = new StringNode(isCData, text)
    } else {
      node.stringNode.append(isCData, text)
    }
  }
}
