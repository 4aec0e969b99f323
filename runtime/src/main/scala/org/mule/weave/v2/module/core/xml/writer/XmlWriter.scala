package org.mule.weave.v2.module.core.xml.writer

import com.ctc.wstx.stax.WstxOutputFactory
import java.time._
import com.ctc.wstx.sw.BaseStreamWriter
import org.mule.weave.v2.core.exception.InvalidOptionValueException
import org.mule.weave.v2.core.exception.WriterExecutionException
import org.mule.weave.v2.model._
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.model.values.DWRange
import org.mule.weave.v2.model.values.NameValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.helper.AttributeHelper
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.xml.XmlDataFormat
import org.mule.weave.v2.module.core.xml.exception.XmlInvalidPrefixIdException
import org.mule.weave.v2.module.core.xml.reader.XmlDTDInfo
import com.ctc.wstx.sw.WstxXmlStreamWriter
import org.mule.weave.v2.module.writer.TargetProvider
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.module.writer.WriterHelper._
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.parser.location.SimpleLocation
import org.mule.weave.v2.parser.location.UnknownLocation

import java.io.OutputStream
import org.mule.weave.v2.core.util.CharSequenceUtils
import java.util.Base64
import java.util.regex.Pattern

import javax.xml.stream.XMLStreamException
import org.mule.weave.v2.module.option.BooleanModuleOption
import org.mule.weave.v2.module.option.ModuleOption
import org.mule.weave.v2.module.option.OptionalStringModuleOption
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.ConfigurableDeferred
import org.mule.weave.v2.module.writer.ConfigurableEncoding
import org.mule.weave.v2.module.writer.ConfigurableSkipNullWriter
import org.mule.weave.v2.module.writer.IndentableWriter

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class XmlWriter(os: OutputStream, val settings: XmlWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  import XmlWriter._

  private lazy val factory: WstxOutputFactory = {
    val factory = new WstxOutputFactory();
    factory.setProperty("com.ctc.wstx.outputEscapeCr", settings.escapeCR)
    factory.setProperty("com.ctc.wstx.outputFixContent", true)
    factory.setProperty("com.ctc.wstx.useDoubleQuotesInXmlDecl", settings.doubleQuoteInDeclaration)
    factory.setProperty("org.codehaus.stax2.automaticEmptyElements", settings.inlineCloseOnEmpty)

    if (settings.escapeGT) {
      factory.setProperty("org.codehaus.stax2.textEscaper", new GreaterThanEscapingWriterFactory)
    }
    factory
  }

  private lazy val maybeDefaultNamespace = settings.defaultNamespace.map(uri => Namespace("", uri))
  private var root = true;
  private val rootNamespaces = new ArrayBuffer[(String, String)]();
  val namespaces: ArrayBuffer[LocalNamespaceContext] = ArrayBuffer[LocalNamespaceContext]()
  private var namespaceIndex = 0

  private lazy val writer: XmlStreamWriter = {
    val baseStreamWriter = factory.createXMLStreamWriter(os, settings.charset.name).asInstanceOf[BaseStreamWriter]
    val streamWriter = new WstxXmlStreamWriter(baseStreamWriter)
    if (settings.indent)
      new IndentingXMLStreamWriter(streamWriter)
    else
      streamWriter
  }

  override def close(): Unit = {
    writer.close()
  }

  override def result: Any = os

  override def startDocument(location: LocationCapable): Unit = {
    if (settings.writeDeclaration)
      writer.writeStartDocument(settings.charset.name, "1.0")
  }

  override def doEndDocument(location: LocationCapable): Unit = {
    writer.writeEndDocument()
    writer.flush()
  }

  override def defineNamespace(location: LocationCapable, prefix: String, uri: String): Unit = {
    if (settings.writeDeclaredNamespaces.isDefined) {
      rootNamespaces += ((prefix, uri))
    }
  }

  override protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = {
    try {
      v.evaluate match {
        case cs: CharSequence if (v.schema.exists(s => s.cdata().getOrElse(false))) => {
          writer.writeCharSequenceAsCData(cs)
        }
        case cs: CharSequence => {
          writeString(cs)
        }
        case null => {
          if (settings.writeNilOnNull) {
            writeAttribute(NIL_ATTRIBUTE)
          }
        }
        case r: DWRange => {
          writeValue(ArrayType.coerce(v))
        }
        case t@(_: LocalDateTime | _: ZonedDateTime | _: LocalDate | _: OffsetTime | _: LocalTime) => {
          writeValue(StringType.coerce(v))
        }
        case o: ObjectSeq => {
          if (root)
            writeDtd(v)
          writeObject(o)
        }
        case bytes: Array[Byte] => {
          writeNamespace("http://www.w3.org/2001/XMLSchema", "xsd");
          writeAttribute(BINARY_ATTRIBUTE)
          writer.writeCharacters(Base64.getEncoder().encodeToString(bytes))
        }
        case other => {
          writeString(StringType.withSchema(v.schema).coerce(v).evaluate.toString)
        }
      }
    } catch {
      case e: XMLStreamException => {
        val strLoc = if (e.getLocation != null) {
          val column = e.getLocation.getColumnNumber
          val line = e.getLocation.getLineNumber
          s"[line,column][$line,$column]"
        } else {
          ""
        }
        throw new WriterExecutionException(SimpleLocation(strLoc), "Xml", e.getMessage)
      }
    }
  }

  def isEmpty(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    value.evaluate match {
      case s: CharSequence => {
        CharSequenceUtils.isEmpty(s)
      }
      case a: ArraySeq => a.isEmpty
      case o: ObjectSeq => o.isEmpty
      case n: NameSeq => n.isEmpty
      case null => true
      case _ => false
    }
  }

  def writeObject(objectSeq: ObjectSeq)(implicit ctx: EvaluationContext): Unit = {
    objectSeq.toIterator().foreach(keyValuePair => {
      if (isEmpty(keyValuePair._2)) {
        if (ignoreNullValue(keyValuePair._2)) {
          AttributeHelper.attributes(keyValuePair._1) match {
            case Some(x) => {
              val attrs = x.evaluate
              val filteredAttrs = filterNullAttributesIfRequired(attrs)
              if (filteredAttrs.nonEmpty) {
                writeEmptyElement(keyValuePair._1)
              }
            }
            case None => //Nothing to do
          }
        } else if (settings.writeNilOnNull && NullType.accepts(keyValuePair._2)) {
          writeKeyValuePair(keyValuePair)
        } else {
          writeEmptyElement(keyValuePair._1)
        }
      } else {
        writeKeyValuePair(keyValuePair)
      }
    })
  }

  private def popNamespaceContext(): Unit = {
    namespaces(namespaceIndex - 1).clear()
    namespaceIndex -= 1
  }

  private def pushNamespaceContext(): Unit = {
    if (namespaceIndex >= namespaces.length) {
      namespaces += LocalNamespaceContext()
    }
    namespaceIndex += 1
  }

  @inline
  private def isValidXMLChar(current: Int): Boolean = {
    (current == '\u0009' || current == '\n' || current == '\r'
        || (current >= '\u0020' && current <= '\uD7FF')
        || (current >= '\uE000' && current <= '\uFFFD')
        || (current >= 0x10000 && current <= 0x10FFFF))
  }

  private def stripNonValidXMLCharacters(strValue: String): String = {
    strValue match {
      case null | "" => "" // vacancy test.
      case s => {
        val sb = new mutable.StringBuilder(s.length)
        s.codePoints().forEach(c => {
          if (isValidXMLChar(c)) {
            sb.appendAll(Character.toChars(c))
          }
        })
        sb.toString()
      }
    }
  }

  def writeString(value: CharSequence)(implicit ctx: EvaluationContext): Unit = {
    value match {
      case str: String => writeCharacters(str)
      case _ => writeCharacters(value.toString())
    }
  }

  private def writeCharacters(text: String)(implicit ctx: EvaluationContext): Unit = {
    try {
      settings.onInvalidChar match {
        case Some(s) if s == Settings.none_value => writer.writeCharacters(text)
        case Some("ignore") => writer.writeCharacters(stripNonValidXMLCharacters(text))
        case Some("base64") => {
          if (text.codePoints().anyMatch(current => !isValidXMLChar(current))) {
            writeNamespace("http://www.w3.org/2001/XMLSchema", "xsd");
            writeAttribute(BINARY_ATTRIBUTE)
            writer.writeCharacters(Base64.getEncoder().encodeToString(text.getBytes(settings.charset.name)))
          } else {
            writer.writeCharacters(text)
          }
        }
        case _ => writer.writeCharacters(text)
      }
    }

  }

  def writeEmptyElement(keyValue: Value[QualifiedName])(implicit ctx: EvaluationContext): Unit = {
    pushNamespaceContext()
    if (settings.inlineCloseOnEmpty) {
      writeEmptyTag(keyValue)
      if (root)
        writeRootNamespaceDeclarations()
      writeAttribute(keyValue)
      root = false
    }
    else {
      val start = writeKey(keyValue)
      this.writer.writeCharacters("")
      writeEndElement(start)
    }
    popNamespaceContext()
  }

  private def writeEmptyTag(keyValue: Value[QualifiedName])(implicit ctx: EvaluationContext): Unit = {
    val key = keyValue.evaluate
    val keyName = key.name
    getNamespace(key) match {
      case Some(ns) => {
        val uri = ns.uri
        val currentPrefix = getPrefix(uri)
        var shouldWriteNS = false
        val prefix = if (currentPrefix != null) {
          currentPrefix
        } else {
          shouldWriteNS = true
          resolvePrefix(ns, uri)
        }
        writer.writeEmptyElement(prefix, keyName, uri)
        if (shouldWriteNS) {
          writeNamespace(uri, prefix)
        }
      }
      case None => writer.writeEmptyElement(keyName)
    }
  }

  private def writeNamespace(uri: String, prefix: String): Unit = {
    if (prefix.isEmpty) {
      val defaultNS: String = getCurrentDefaultNamespace()
      if (uri != defaultNS) {
        currentNSContext.defaultNS = uri
        writer.writeDefaultNamespace(uri)
      }
    } else {
      if (prefix != "xml" || ctx.serviceManager.settingsService.xmlWriter.declareXmlNamespace) {
        currentNSContext.addNamespace(prefix, uri)
        writer.writeNamespace(prefix, uri)
      }
    }
  }

  private def currentNSContext(): LocalNamespaceContext = {
    namespaces(namespaceIndex - 1)
  }

  private def resolvePrefix(ns: Namespace, uri: String): String = {
    var prefix = ns.prefix
    if (root && prefix.isEmpty) {
      if (settings.defaultNamespace.nonEmpty && uri != settings.defaultNamespace.get) {
        prefix = "oldDNS"
      }
    }
    prefix
  }

  def writeKeyValuePair(keyValuePair: KeyValuePair)(implicit ctx: EvaluationContext): Unit = {
    val keyValue = keyValuePair._1
    val value = keyValuePair._2
    if (ArrayType.accepts(value)) {
      val arraySeq = value.evaluate.asInstanceOf[ArraySeq].toIterator
      if (arraySeq.hasNext) {
        val materializedKey = keyValue.materialize
        arraySeq.foreach(arrayElement => {
          doWriteKeyValuePair(materializedKey, arrayElement)
        })
      } else {
        writeEmptyElement(keyValue)
      }
    } else {
      doWriteKeyValuePair(keyValue, value)
    }
  }

  def doWriteKeyValuePair(keyValue: Value[QualifiedName], value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    pushNamespaceContext()
    val elementStarted = writeKey(keyValue)
    writeValue(value)
    writeEndElement(elementStarted)
    popNamespaceContext()
  }

  def writeEndElement(elementStarted: Boolean): Unit = {
    if (elementStarted) {
      writer.writeEndElement()
    }
  }

  def writeKey(keyValue: Value[QualifiedName])(implicit ctx: EvaluationContext): Boolean = {
    val key = keyValue.evaluate
    val keyName = key.name
    var elementStarted = true
    getNamespace(key) match {
      case Some(ns) => {
        val uri = ns.uri
        val currentPrefix = getPrefix(uri)
        var shouldWriteNS = false
        val prefix = if (currentPrefix != null) {
          currentPrefix
        } else {
          shouldWriteNS = true
          resolvePrefix(ns, uri)
        }
        writer.writeStartElement(prefix, keyName, uri)
        if (shouldWriteNS) {
          writeNamespace(uri, prefix)
        }
      }
      case None => {
        if (keyName.equalsIgnoreCase(TEXT_FUNCTION_NAME) || keyName.equalsIgnoreCase(TEXT_FIELD_NAME)) {
          elementStarted = false
        } else {
          writer.writeStartElement(keyName);
        }
      }
    }
    if (elementStarted) {
      if (root)
        writeRootNamespaceDeclarations()
      writeAttribute(keyValue)
    }
    root = false
    elementStarted
  }

  private def getPrefix(uri: String) = {
    val elements: Int = namespaceIndex
    var i: Int = elements
    var prefixResult: Option[String] = None
    while (i > 0 && prefixResult.isEmpty) {
      prefixResult = namespaces(i - 1).getPrefix(uri)
      var e = i
      if (prefixResult.nonEmpty) {
        var shadow: Option[String] = None
        while (e < elements && shadow.isEmpty) {
          shadow = namespaces(e).getUri(prefixResult.get)
          e += 1
        }
        if (shadow.nonEmpty) {
          //There is a shadowing definition
          prefixResult = None
        }
      }
      i -= 1
    }
    prefixResult.orNull
  }

  private def getCurrentDefaultNamespace() = {
    var i = namespaceIndex
    var result = EMPTY_NS
    while (i > 0 && result.isEmpty) {
      result = namespaces(i - 1).defaultNS
      i -= 1
    }
    result
  }

  private def getNamespace(key: QualifiedName): Option[Namespace] = {
    key.namespace.map(ns => {
      if (ns.uri.isEmpty) {
        maybeDefaultNamespace.getOrElse(ns)
      } else {
        ns
      }
    }).orElse(maybeDefaultNamespace)
  }

  def writeRootNamespaceDeclarations(): Unit = {
    settings.writeDeclaredNamespaces.foreach(declaredNs => {
      val nsToWrite: Seq[(String, String)] = declaredNs match {
        case ALL_VALUE => rootNamespaces
        case regexValue if regexValue.startsWith(REGEX_PREFIX) => {
          val namespacePattern = Pattern.compile(regexValue.substring(REGEX_PREFIX.length))
          rootNamespaces.filter(ns => namespacePattern.matcher(ns._2).matches())
        }
        case otherDeclaredNs if otherDeclaredNs.startsWith(IDS_PREFIX) => {
          val nsAsMap = rootNamespaces.toMap
          val ids = otherDeclaredNs.substring(IDS_PREFIX.length).split(",")
          ids.map(nsId => {
            val namespaceId = nsId.trim
            nsAsMap.get(namespaceId) match {
              case Some(ns) => (namespaceId, ns)
              case None => throw new XmlInvalidPrefixIdException(nsId)
            }
          }).toSeq
        }
        case badNSSetting => throw new InvalidOptionValueException(UnknownLocation, "writeDeclaredNamespaces", Some(List(ALL_VALUE, s"${REGEX_PREFIX}<regex>", s"${IDS_PREFIX}<ns ids separated by comma>")))
      }
      nsToWrite.foreach({
        case (prefix, uri) => {
          if (!currentNSContext.uriToPrefix.get(uri).contains(prefix)) {
            writeNamespace(uri, prefix)
          }
        }
      })
    })
  }

  def writeAttribute(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Unit = {
    AttributeHelper.attributes(key) match {
      case Some(attrs) => {
        val filteredAttrs = filterNullAttributesIfRequired(attrs.evaluate)
        writeAttributes(filteredAttrs)
      }
      case None => //Ignore this 
    }
  }

  private def filterNullAttributesIfRequired(attrs: NameSeq)(implicit ctx: EvaluationContext): Iterator[NameValuePair] = {
    settings.skipNullOn match {
      case Some(opt) if (opt == SKIP_NULL_ON_ATTRIBUTES || opt == SKIP_NULL_ON_EVERYWHERE) => {
        attrs.toIterator.filterNot(nv => NullType.accepts(nv._2))
      }
      case _ => attrs.toIterator
    }
  }

  private def ignoreNullValue(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    settings.skipNullOn match {
      case Some(opt) if (opt == SKIP_NULL_ON_ELEMENTS || opt == SKIP_NULL_ON_EVERYWHERE) => NullType.accepts(value)
      case _ => false
    }
  }

  def writeAttributes(attrs: Iterator[NameValuePair])(implicit ctx: EvaluationContext): Unit = {
    attrs.foreach(nameValue => {
      writeAttribute(nameValue)
    })
  }

  private def writeAttribute(nameValue: NameValuePair): Unit = {
    val name = nameValue._1.evaluate
    val value = nameValue._2
    val attributeValue = if (NullType.accepts(value)) {
      "null"
    } else {
      if (StringType.accepts(value)) {
        val schemaOption = value.schema
        if (schemaOption.isDefined) {
          val schema = schemaOption.get
          val prefix = schema.nsPrefix()
          val uri = schema.nsUri()
          if (prefix.isDefined && uri.isDefined) {
            val currentPrefix = getPrefix(uri.get)
            if (currentPrefix != prefix.get) {
              writeNamespace(uri.get, prefix.get)
            }
          }
        }
      }
      StringType.coerce(value).evaluate.toString
    }
    getNamespace(name) match {
      case Some(ns) => {
        val currentPrefix = getPrefix(ns.uri)
        val prefix = if (currentPrefix == null) {
          writeNamespace(ns.uri, ns.prefix)
          ns.prefix
        } else {
          currentPrefix
        }
        writer.writeAttribute(prefix, ns.uri, name.name, attributeValue)
      }
      case None => writer.writeAttribute(name.name, attributeValue)
    }
  }

  private def writeDtd(v: Value[_]): Unit = {

    val docType = v.schema.flatMap(s => {
      s.valueOf(Schema.DTD_DOC_TYPE).collect({ case d: ObjectSeq => d })
    })

    docType.foreach(dt => {
      val dtdInfo = XmlDTDInfo(dt)
      this.writer.writeDTD(dtdInfo.toDTDRawValue())
    })

  }

  override def flush(): Unit = {
    writer.flush()
  }

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())
}

case class LocalNamespaceContext(uriToPrefix: mutable.HashMap[String, String] = mutable.HashMap[String, String](), prefixToUri: mutable.HashMap[String, String] = mutable.HashMap[String, String](), var defaultNS: String = XmlWriter.EMPTY_NS) {

  def getPrefix(uri: String): Option[String] = {
    this.uriToPrefix.get(uri)
  }

  def getUri(prefix: String): Option[String] = {
    this.prefixToUri.get(prefix)
  }

  def clear(): Unit = {
    uriToPrefix.clear()
    prefixToUri.clear()
    defaultNS = XmlWriter.EMPTY_NS
  }

  def addNamespace(prefix: String, uri: String): Unit = {
    uriToPrefix.put(uri, prefix)
    prefixToUri.put(prefix, uri)
  }
}

object XmlWriter {

  val SKIP_NULL_ON_ELEMENTS = "elements"
  val SKIP_NULL_ON_ATTRIBUTES = "attributes"
  val SKIP_NULL_ON_EVERYWHERE = "everywhere"
  val TEXT_FUNCTION_NAME = "text()"
  val REGEX_PREFIX = "regex:"
  val IDS_PREFIX = "ids:"
  val ALL_VALUE = "All"
  val EMPTY_NS = ""

  def apply(targetProvider: TargetProvider, settings: XmlWriterSettings)(implicit ctx: EvaluationContext) = new XmlWriter(targetProvider.asOutputStream, settings)

  val XSI: Namespace = Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")

  val NIL_ATTRIBUTE = NameValuePair(NameValue(QualifiedName("nil", Some(XSI))), BooleanValue.TRUE_BOOL)
  val BINARY_ATTRIBUTE = NameValuePair(NameValue(QualifiedName("type", Some(XSI))), StringValue("xsd:base64Binary"))
}

class XmlWriterSettings(val dataFormat: DataFormat[_, _]) extends
  Settings with
  ConfigurableEncoding with
  ConfigurableDeferred with
  IndentableWriter with
  ConfigurableSkipNullWriter with
  ConfigurableInlineCloseTagWriter {

  var writeDeclaration: Boolean = true

  /**
    * Whether or not to write an xsi:nil attribute on elements with a null value.
    */
  var writeNilOnNull: Boolean = false

  /**
    * On an invalid char in setting
    * By default use none
    */
  var onInvalidChar: Option[String] = Some(Settings.none_value)

  /**
    * Whether or not to escape char #xD as &#xD;.
    */
  var escapeCR: Boolean = false

  /**
    * Whether or not to use single quotes or double quotes in the XML declaration.
    */
  var doubleQuoteInDeclaration: Boolean = false

  /**
    * Whether or not to escape > char as &gt;.
    */
  var escapeGT: Boolean = false

  var writeDeclaredNamespaces: Option[String] = None

  var defaultNamespace: Option[String] = None

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      ModuleOption.toTuple(BooleanModuleOption("escapeGT", defaultValue = false, documentationUrl = "data-format/xml/escapeGT.asciidoc")) +
      ModuleOption.toTuple(BooleanModuleOption("escapeCR", defaultValue = false, documentationUrl = "data-format/xml/escapeCR.asciidoc")) +
      ModuleOption.toTuple(BooleanModuleOption("writeDeclaration", defaultValue = true, documentationUrl = "data-format/xml/writeDeclaration.asciidoc")) +
      ModuleOption.toTuple(BooleanModuleOption("doubleQuoteInDeclaration", defaultValue = false, documentationUrl = "data-format/xml/doubleQuoteInDeclaration.asciidoc")) +
      ModuleOption.toTuple(BooleanModuleOption("writeNilOnNull", defaultValue = false, documentationUrl = "data-format/xml/writeNilOnNull.asciidoc")) +
      ModuleOption.toTuple(OptionalStringModuleOption("onInvalidChar", possibleValues = Set("base64", "ignore", Settings.none_value))) +
      ModuleOption.toTuple(OptionalStringModuleOption("writeDeclaredNamespaces", documentationUrl = "data-format/xml/writeDeclaredNamespaces.asciidoc")) +
      ModuleOption.toTuple(OptionalStringModuleOption("defaultNamespace", documentationUrl = "data-format/xml/defaultNamespace.asciidoc"))
  }

  override def possibleToSkipNullsOn: List[String] = List(XmlWriter.SKIP_NULL_ON_ELEMENTS, XmlWriter.SKIP_NULL_ON_ATTRIBUTES, XmlWriter.SKIP_NULL_ON_EVERYWHERE)

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "escapeGT" => this.escapeGT = value.asInstanceOf[Boolean]
      case "escapeCR" => this.escapeCR = value.asInstanceOf[Boolean]
      case "writeDeclaration" => this.writeDeclaration = value.asInstanceOf[Boolean]
      case "writeNilOnNull" => this.writeNilOnNull = value.asInstanceOf[Boolean]
      case "doubleQuoteInDeclaration" => this.doubleQuoteInDeclaration = value.asInstanceOf[Boolean]
      case "onInvalidChar" => this.onInvalidChar = value.asInstanceOf[Option[String]]
      case "writeDeclaredNamespaces" => this.writeDeclaredNamespaces = value.asInstanceOf[Option[String]]
      case "defaultNamespace" => this.defaultNamespace = value.asInstanceOf[Option[String]]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }

  override def skipOnNullDescriptionUrl: String = "data-format/xml/skipNullOn.asciidoc"
}
