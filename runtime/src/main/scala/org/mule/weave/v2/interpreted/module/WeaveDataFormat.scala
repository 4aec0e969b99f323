/*
 * Implements the language's own `dw` notation in both directions. For writing,
 * WeaveWriter.toLiteral turns a value recursively into literal text, shaped by WeaveWriterSettings
 * (indentation, schema output, encoding). It quotes keys that are not plain identifiers or that
 * are keywords, and appends schema properties as `as Type {...}`. For reading, WeaveReader parses
 * the text with WeaveParser and converts only literal nodes into values. Syntax errors and
 * non-literal nodes both surface as WeaveReaderException with a source location.
 */
package org.mule.weave.v2.interpreted.module

import java.io.{OutputStream, OutputStreamWriter}
import java.time._
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAmount
import java.util.Base64

import org.mule.weave.v2.core.exception.ReaderException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings, StringModuleOption}
import org.mule.weave.v2.module.reader.{Reader, ReaderHelper, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, DeferredWriter, TargetProvider, Writer}
import org.mule.weave.v2.parser.{SyntaxError, WeaveParser}
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{Location, LocationCapable}
import org.mule.weave.v2.parser.module.MimeType

/**
 * The language's own notation (`application/dw`): values written as the literals a script would
 * hold, and read back from such literals.
 */
class WeaveDataFormat extends DataFormat[Settings, WeaveWriterSettings] {

  override def name(): String = "dw"

  override def label(): String = "Weave"

  override val defaultMimeType: MimeType = new MimeType("application", "dw")

  override val acceptedMimeTypes: Seq[MimeType] = Seq(defaultMimeType)

  override def fileExtensions: Seq[String] = Seq(".dwl")

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new WeaveReader(source, createReaderSettings())

  /**
   * The writer is built only once DeferredWriter supplies the target provider and final settings,
   * so settings changed beforehand take effect.
   */
  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    DeferredWriter((tp: TargetProvider, settings: WeaveWriterSettings) => new WeaveWriter(tp.asOutputStream, settings), TargetProvider(target), createWriterSettings())
  }

  override protected def readerSettings(): Settings = new Settings {}

  override protected def writerSettings(): WeaveWriterSettings = new WeaveWriterSettings(this)
}

/**
 * A single shared instance, which WeaveReader reports as its data format.
 */
object WeaveDataFormat extends WeaveDataFormat

class WeaveWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings with ConfigurableEncoding {

  /**
   * The text of one level of indentation; empty writes everything on one line.
   */
  var indent: String = "  "

  /**
   * Defaults to false, so schemas are written unless this is turned off.
   */
  var ignoreSchema: Boolean = false

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      StringModuleOption("indent", "  ", descriptionText = "The text of one level of indentation; empty writes everything on one line.") +
      BooleanModuleOption("ignoreSchema", defaultValue = false, descriptionText = "Whether the values' schemas (`as Type {format: …}`) are left out.")
  }

  /**
   * Receives values for the names registered in loadSettingsOptions; any other name is passed on
   * to the parent settings.
   */
  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "indent" => indent = value.asInstanceOf[String]
      case "ignoreSchema" => ignoreSchema = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

class WeaveWriter(os: OutputStream, val settings: WeaveWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  /**
   * The OutputStreamWriter buffers, and result returns the raw stream, so flush or close must run
   * before that stream holds the full text.
   */
  private val out = new OutputStreamWriter(os, settings.charset)

  override def result: Any = os

  override def dataFormat: Option[DataFormat[_, _]] = Some(settings.dataFormat)

  /**
   * The whole literal is built in memory as one String, starting at depth 0.
   */
  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = out.write(WeaveWriter.toLiteral(value, settings, 0))

  override def flush(): Unit = out.flush()

  override def close(): Unit = out.close()
}

object WeaveWriter {

  private val IDENTIFIER = "[A-Za-z_][A-Za-z0-9_]*".r

  /**
   * A key that matches IDENTIFIER but is one of these words is still quoted, so `match` is written
   * as "match".
   */
  private val KEYWORDS = Set("and", "or", "not", "default", "as", "is", "match", "case", "else", "if", "do", "var", "fun", "type",
    "ns", "input", "output", "import", "from", "to", "with", "true", "false", "null")

  def toLiteral(value: Value[_], settings: WeaveWriterSettings, depth: Int)(implicit ctx: EvaluationContext): String = {
    val multiline = settings.indent.nonEmpty
    // With indent "  " at depth 0, items `a: 1` and `b: 2` give "{\n  a: 1,\n  b: 2\n}". With an
    // empty indent they give "{a: 1, b: 2}", and no items give "{}" in either mode.
    def block(open: String, items: Seq[String], close: String): String = {
      if (items.isEmpty) {
        open + close
      } else if (multiline) {
        val inner = settings.indent * (depth + 1)
        items.map(inner + _).mkString(open + "\n", ",\n", "\n" + (settings.indent * depth) + close)
      } else {
        items.mkString(open, ", ", close)
      }
    }
    // Case order matters: null is tested before the type matches, and ZonedDateTime before the
    // general temporal group.
    val literal = value.evaluate match {
      // A function has no literal that can be read back: its parameters are written, with no body.
      case _ if value.isInstanceOf[FunctionValue] => value.asInstanceOf[FunctionValue].parameters.map(_.name).mkString("(", ", ", ") -> ???")
      case null => "null"
      case obj: ObjectSeq =>
        // Keys are rendered at depth + 1, the same depth as their values, so attribute values nest
        // consistently.
        block("{", obj.toIterator().map(kvp => key(kvp._1, settings, depth + 1) + ": " + toLiteral(kvp._2, settings, depth + 1)).toList, "}")
      case arr: ArraySeq => block("[", arr.toIterator().map(toLiteral(_, settings, depth + 1)).toList, "]")
      case n: Number => n.toString
      case b: Boolean => b.toString
      case s: CharSequence => quote(s.toString)
      // Binary is base64-encoded with a cast back to Binary, so bytes 1, 2, 3 become "AQID" as
      // Binary {base: "64"}.
      case bytes: Array[Byte] => quote(Base64.getEncoder.encodeToString(bytes)) + " as Binary {base: \"64\"}"
      // Written with ISO_OFFSET_DATE_TIME, so only the offset is kept and a region zone id is
      // dropped.
      case d: ZonedDateTime => "|" + d.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "|"
      // The other temporal types use their toString between pipes, which the reader parses back
      // with the matching java.time parse.
      case d@(_: LocalDate | _: LocalDateTime | _: LocalTime | _: OffsetTime | _: ZoneId | _: TemporalAmount) => s"|$d|"
      case other => quote(String.valueOf(other))
    }
    // A schema is appended only when it has properties and ignoreSchema is false.
    val schema = if (settings.ignoreSchema) None else value.schema.filter(_.properties.nonEmpty)
    schema match {
      // For example, a Number 1 with property format "#.00" is written as 1 as Number {format:
      // "#.00"}.
      case Some(s) => literal + " as " + value.valueType.baseType.name + " " + s.properties.map(p => name(p.name.evaluate.toString) + ": " + toLiteral(p.value, settings, depth + 1)).mkString("{", ", ", "}")
      case None => literal
    }
  }

  /**
   * Only a KeyValue can carry attributes; any other key value is written as its name alone.
   */
  private def key(keyValue: Value[QualifiedName], settings: WeaveWriterSettings, depth: Int)(implicit ctx: EvaluationContext): String = {
    val attributes = keyValue match {
      case k: KeyValue => k.attributes.map(_.evaluate.toIterator().toList).getOrElse(Nil)
      case _ => Nil
    }
    val text = name(keyValue.evaluate.name)
    if (attributes.isEmpty) text
    else text + " @(" + attributes.map(a => name(a._1.evaluate.name) + ": " + toLiteral(a._2, settings, depth)).mkString(", ") + ")"
  }

  /**
   * "price" stays bare, while "first-name" and "match" are quoted.
   */
  private def name(text: String): String = if (IDENTIFIER.pattern.matcher(text).matches() && !KEYWORDS.contains(text)) text else quote(text)

  def quote(text: String): String = {
    val builder = new StringBuilder("\"")
    text.foreach {
      case '"' => builder.append("\\\"")
      case '\\' => builder.append("\\\\")
      case '$' => builder.append("\\$")
      case '\n' => builder.append("\\n")
      case '\r' => builder.append("\\r")
      case '\t' => builder.append("\\t")
      case c if c < ' ' => builder.append("\\u%04x".format(c.toInt))
      case c => builder.append(c)
    }
    builder.append('"').toString
  }
}

class WeaveReaderException(val message: String, val location: Location) extends RuntimeException with ReaderException

/**
 * Reads literals only (objects, arrays, strings, numbers, booleans, null, dates, attributes): a
 * document that computes anything needs the interpreter, not a reader.
 */
class WeaveReader(override val sourceProvider: SourceProvider, override val settings: Settings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Weave"

  override def dataFormat: Option[DataFormat[_, _]] = Some(WeaveDataFormat)

  /**
   * The whole source is read as text; a SyntaxError is rethrown with a zero-width location at the
   * error index.
   */
  override protected def doRead(name: String): Value[_] = {
    val parser = new WeaveParser(ReaderHelper.readText(sourceProvider), NameIdentifier(name))
    val document = try {
      parser.parseDocument()
    } catch {
      case e: SyntaxError => throw new WeaveReaderException(e.message, parser.location(e.index, e.index))
    }
    toValue(document.root)
  }

  /**
   * Every value keeps the location of its node, so later errors can point into the source.
   */
  private def toValue(node: AstNode): Value[_] = {
    val location: LocationCapable = node
    node match {
      // Only key-value pairs with a KeyNode are accepted; any other element in an object is
      // rejected.
      case ObjectNode(elements) => ObjectValue(elements.map({
        case KeyValuePairNode(k: KeyNode, v) => KeyValuePair(toKey(k), toValue(v))
        case other => unsupported(other)
      }), location)
      case ArrayNode(elements) => ArrayValue(elements.map(toValue), location)
      case StringNode(value, _) => StringValue(value, location)
      case NumberNode(value) => NumberValue(Number(value), location)
      case BooleanNode(value) => BooleanValue(value.toBoolean, location)
      case NullNode() => NullValue(location)
      case LocalDateNode(value) => LocalDateValue(LocalDate.parse(value), location)
      case DateTimeNode(value) => DateTimeValue(ZonedDateTime.parse(value), location)
      case LocalDateTimeNode(value) => LocalDateTimeValue(LocalDateTime.parse(value), location)
      case TimeNode(value) => TimeValue(OffsetTime.parse(value), location)
      case LocalTimeNode(value) => LocalTimeValue(LocalTime.parse(value), location)
      case TimeZoneNode(value) => TimeZoneValue(ZoneId.of(value), location)
      // A period containing 'T' is parsed as a Duration and any other as a Period, so "PT1H" gives
      // a Duration and "P1D" gives a Period.
      case PeriodNode(value) => PeriodValue(if (value.contains('T')) Duration.parse(value) else Period.parse(value), location)
      case other => unsupported(other)
    }
  }

  /**
   * The key name must be a plain string node, and the namespace is always None, so namespace
   * prefixes are not read.
   */
  private def toKey(key: KeyNode): KeyValue = {
    val name = key.keyName match {
      case StringNode(value, _) => value
      case other => unsupported(other)
    }
    // Attribute names must be plain string nodes. The pairs are converted once, when the NameSeq
    // is built, so any error surfaces during toKey.
    val attributes = key.attr.map(a => AttributesValue(new NameSeq {
      private val pairs = a.attrs.map({
        case NameValuePairNode(NameNode(StringNode(n, _), _), v) => NameValuePair(NameValue(n), toValue(v))
        case other => unsupported(other)
      })

      override def toIterator(): Iterator[NameValuePair] = pairs.iterator
    }, key))
    KeyValue(QualifiedName(name, None), attributes, key)
  }

  /**
   * Each rejection reports the offending node's own location.
   */
  private def unsupported(node: AstNode): Nothing = throw new WeaveReaderException("Only literal values can be read from `application/dw`", node.location())
}
