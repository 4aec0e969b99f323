/*
 * Parses JSON text into values in one pass. The reader loads the whole input as a string and hands
 * it to a recursive-descent parser that builds objects, arrays, strings, numbers, booleans and
 * nulls. Each value is tagged with where it begins. The parser moves a position together with a
 * line and column through advance, so errors say where they happened. Duplicate keys are kept in
 * input order unless the settings option is on; then the second occurrence throws.
 */
package org.mule.weave.v2.module.core.json.reader

import org.mule.weave.v2.core.exception.InvalidNumberExpressionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.json.JsonDataFormat
import org.mule.weave.v2.module.core.json.exception.{JsonDuplicateKeyException, JsonReaderException}
import org.mule.weave.v2.module.core.json.reader.indexed.JsonLocation
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings}
import org.mule.weave.v2.module.reader.{Reader, ReaderHelper, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.parser.location.DefaultLocationCapable

import scala.collection.mutable.ArrayBuffer

class JsonSettings extends Settings {

  /**
   * Off by default: duplicate keys are all kept, in input order.
   */
  var duplicateKeyAsError: Boolean = false

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    // Registers the option so it can be set by name; writeSettingsValue then stores it.
    super.loadSettingsOptions() + BooleanModuleOption("duplicateKeyAsError", defaultValue = false, descriptionText = "Whether an object with two fields of the same name is an error.")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "duplicateKeyAsError" => duplicateKeyAsError = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * Reads the whole input into memory values; each value keeps the line and column it starts at.
 */
class JsonReader(override val sourceProvider: SourceProvider, override val settings: JsonSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Json"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new JsonDataFormat())

  override protected def doRead(name: String): Value[_] = {
    val text = ReaderHelper.readText(sourceProvider)
    // A new parser per read; it holds the position state, so it is never reused.
    new JsonTextParser(text, name, settings).parse()
  }
}

object JsonReader {
  /**
   * Uses the format's default reader settings, so duplicate keys are allowed.
   */
  def apply(source: SourceProvider)(implicit ctx: EvaluationContext): JsonReader = new JsonReader(source, new JsonDataFormat().createReaderSettings())
}

/**
 * A recursive-descent parser over the text; `line` and `col` follow `pos` so errors say where.
 */
class JsonTextParser(text: String, inputName: String, settings: JsonSettings) {

  private var pos = 0
  private var line = 1
  private var col = 1

  private def cursor: Char = if (pos < text.length) text.charAt(pos) else '\uffff'

  private def location(): JsonLocation = new JsonLocation(pos, line, col, inputName)

  /**
   * Never returns. The error carries the current location and the character found there.
   */
  private def fail(expected: String): Nothing = throw JsonReaderException(expected, location(), cursor, inputName)

  private def advance(): Unit = {
    // The line moves only when leaving a '\n'; a '\r' counts as a column, so "\r\n" ends one line,
    // not two.
    if (cursor == '\n') {
      line += 1
      col = 1
    } else {
      col += 1
    }
    pos += 1
  }

  private def ws(): Unit = while (cursor == ' ' || cursor == '\n' || cursor == '\r' || cursor == '\t') advance()

  private def require(c: Char): Unit = {
    ws()
    if (cursor != c) fail(s"'$c'")
    advance()
  }

  def parse(): Value[_] = {
    val value = readValue()
    ws()
    // Text after the first value fails: "1 2" fails at the 2, expecting end-of-input.
    if (pos < text.length) fail("end-of-input")
    value
  }

  private def readValue(): Value[_] = {
    ws()
    // The location is taken after whitespace, so a value points at its first character.
    val start = DefaultLocationCapable(location())
    cursor match {
      case '{' => readObject(start)
      case '[' => readArray(start)
      case '"' => StringValue(readString(), start)
      case 't' => readWord("true"); BooleanValue(value = true, start)
      case 'f' => readWord("false"); BooleanValue(value = false, start)
      case 'n' => readWord("null"); NullValue(start)
      case c if c == '-' || (c >= '0' && c <= '9') => NumberValue(readNumber(), start)
      case _ => fail("false or true or null or {...} or [...] or number")
    }
  }

  /**
   * Checks the word one character at a time, so "tru" or "trux" fails naming the whole word.
   */
  private def readWord(word: String): Unit = word.foreach(c => if (cursor == c) advance() else fail(word))

  private def readObject(start: DefaultLocationCapable): Value[_] = {
    advance()
    val fields = ArrayBuffer[KeyValuePair]()
    val names = scala.collection.mutable.HashSet[String]()
    ws()
    if (cursor == '}') {
      advance()
    } else {
      var more = true
      while (more) {
        ws()
        // Taken before the key is read, so a duplicate-key error points at the key's opening
        // quote.
        val keyLocation = location()
        if (cursor != '"') fail("'\"'")
        val key = readString()
        // add returns false for a name already seen; the set is only filled while the option is
        // on.
        if (settings.duplicateKeyAsError && !names.add(key)) throw new JsonDuplicateKeyException(keyLocation)
        require(':')
        fields += KeyValuePair(KeyValue(key), readValue())
        ws()
        cursor match {
          case ',' => advance()
          case '}' => advance(); more = false
          case _ => fail("',' or '}'")
        }
      }
    }
    ObjectValue(fields.toSeq, start)
  }

  private def readArray(start: DefaultLocationCapable): Value[_] = {
    advance()
    val items = ArrayBuffer[Value[_]]()
    ws()
    if (cursor == ']') {
      advance()
    } else {
      var more = true
      while (more) {
        items += readValue()
        ws()
        cursor match {
          case ',' => advance()
          case ']' => advance(); more = false
          case _ => fail("',' or ']'")
        }
      }
    }
    ArrayValue(items, start)
  }

  private def readString(): String = {
    advance()
    val builder = new StringBuilder()
    while (cursor != '"') {
      cursor match {
        // The input ended inside the string.
        case '\uffff' => fail("'\"'")
        case '\\' =>
          advance()
          cursor match {
            case '"' => builder.append('"')
            case '\\' => builder.append('\\')
            case '/' => builder.append('/')
            case 'b' => builder.append('\b')
            case 'f' => builder.append('\f')
            case 'n' => builder.append('\n')
            case 'r' => builder.append('\r')
            case 't' => builder.append('\t')
            case 'u' =>
              val hex = text.substring(pos + 1, Math.min(pos + 5, text.length))
              if (hex.length != 4 || !hex.forall(c => Character.digit(c, 16) >= 0)) fail("4 hexadecimal digits")
              builder.append(Integer.parseInt(hex, 16).toChar)
              (1 to 4).foreach(_ => advance())
            case _ => fail("escape sequence")
          }
          advance()
        // Raw control characters (below space) are not allowed inside a string.
        case c if c < ' ' => fail("'\"'")
        case c =>
          builder.append(c)
          advance()
      }
    }
    advance()
    builder.toString
  }

  private def readNumber(): Number = {
    val from = pos
    if (cursor == '-') advance()
    // A leading 0 stands alone: 012 is a 0 followed by an unexpected 1.
    if (cursor == '0') advance() else digits()
    if (cursor == '.') {
      advance()
      digits()
    }
    if (cursor == 'e' || cursor == 'E') {
      advance()
      if (cursor == '-' || cursor == '+') advance()
      // Trace "-0.5e+3": sign, lone 0, '.', digits 5, 'e', '+', digits 3; the whole slice is then
      // converted.
      digits()
    }
    try {
      Number(text.substring(from, pos))
    } catch {
      // Conversion errors are reported as a number failure at the position just after the number.
      case _: NumberFormatException | _: InvalidNumberExpressionException => fail("number")
    }
  }

  private def digits(): Unit = {
    // At least one digit is required, so "1." or "1e" fails expecting a digit.
    if (!(cursor >= '0' && cursor <= '9')) fail("digit")
    while (cursor >= '0' && cursor <= '9') advance()
  }
}
