/*
 * Parses JSON text from a SourceReader into DataWeave values, using the cursor and token helpers
 * of JsonTokenizer. parse reads one value and then checks for end of input. retrieveNextValue
 * builds objects and arrays fully in memory by recursing through their members.
 * retrieveNextStreamingValue instead wraps this parser in lazy object and streaming array values
 * that read their members later. Numbers are gathered char by char into a StringBuilder and
 * converted at the end.
 */
package org.mule.weave.v2.module.core.json.reader.memory

import org.mule.weave.v2.core.exception.InvalidNumberExpressionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.NullValue
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.core.json.reader.JsonSettings
import org.mule.weave.v2.module.core.json.reader.JsonTokenizer
import org.mule.weave.v2.module.core.json.reader.indexed.JsonNumberFormatException
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.location.DefaultLocationCapable

import scala.annotation.switch
import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer

/**
 * This class is used to read a JSON into memory.
 */
class InMemoryJsonParser(override val name: String, override val input: SourceReader, val settings: JsonSettings = new JsonSettings())(implicit ctx: EvaluationContext) extends JsonTokenizer {

  def readString(): String = {
    requireChar('"')
    val str = parseString()
    require('"')
    str
  }

  /**
   * Unlike retrieveNextValue, the object and array cases hand this parser to iterators that read
   * members on demand. The cursor is left just after the opening bracket for them to continue
   * from.
   */
  def retrieveNextStreamingValue(): Value[_] = {
    ws()

    (cursorChar: @switch) match {
      case '{' =>
        advance()
        val jsonLocation = location()
        LazyJsonObjectValue(new LazyJsonKeyValuePairIterator(this), DefaultLocationCapable(jsonLocation))
      case '[' =>
        advance()
        val jsonLocation = location()
        StreamingJsonArrayValue(StreamingJsonValueIterator(this), DefaultLocationCapable(jsonLocation))
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case 'n' =>
        requireNull()
        NullValue
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case c => fail(s"false or true or null or {...} or [...] or number but was $c.", this.location())

    }

  }

  /**
   * Whitespace after the value is skipped before eof is checked.
   */
  def parse(): Value[_] = {
    val value = retrieveNextValue()
    ws()
    eof()
    value
  }

  def retrieveNextValue(): Value[_] = {
    ws()
    (cursorChar: @switch) match {
      case '{' =>
        retrieveObject()
      case '[' =>
        retrieveArray()
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case 'n' =>
        requireNull()
        NullValue
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case c => fail(s"false or true or null or {...} or [...] or number but was $c.", this.location())
    }
  }

  private def ch(c: Char, builder: StringBuilder): Boolean = {
    val ret = advanceIf(c)
    if (ret) builder.append(c)
    ret
  }

  /**
   * bigDecimal is true only when there is a fraction and no exponent. For example, 1.25 goes
   * through BigDecimal, while 1.25e3 and 42 go straight to Number from the text. If building the
   * BigDecimal throws, Number is tried on the same text. An InvalidNumberExpressionException
   * becomes a JsonNumberFormatException with the current location.
   */
  private def readNumber(): Number = {
    var bigDecimal = false
    val builder = new StringBuilder()
    ch('-', builder)
    readInt(builder)
    bigDecimal = readFrac(builder)
    if (readExp(builder)) {
      bigDecimal = false
    }
    val numberStr = builder.toString()
    try {
      if (bigDecimal) {
        try {
          Number(BigDecimal(numberStr))
        } catch {
          case _: Exception =>
            // We fallback into a Number
            Number(numberStr)
        }
      } else {
        Number(numberStr)
      }

    } catch {
      case _: InvalidNumberExpressionException =>
        throw new JsonNumberFormatException(numberStr, this.location())
    }
  }

  /**
   * A leading zero is taken alone, so in 012 only the 0 belongs to the integer part.
   */
  private def readInt(builder: StringBuilder) {
    if (!ch('0', builder)) readOneOrMoreDigits(builder)
  }

  private def readFrac(builder: StringBuilder): Boolean = {
    if (ch('.', builder)) {
      readOneOrMoreDigits(builder)
      true
    } else false
  }

  private def readExp(builder: StringBuilder): Boolean = {
    if (ch('e', builder) || ch('E', builder)) {
      // At most one sign is taken after e or E, and minus is checked first.
      if (!ch('-', builder)) ch('+', builder)
      readOneOrMoreDigits(builder)
      true
    } else false
  }

  private def readOneOrMoreDigits(builder: StringBuilder): Unit = if (readDigit(builder)) readZeroOrMoreDigits(builder) else fail("readDigit")

  @tailrec
  final protected def readZeroOrMoreDigits(builder: StringBuilder): Unit = if (readDigit(builder)) readZeroOrMoreDigits(builder)

  /**
   * Appends and advances only for an ASCII digit, and returns the result of advance as it is.
   */
  protected def readDigit(builder: StringBuilder): Boolean = cursorChar >= '0' && cursorChar <= '9' && advance(builder)

  private def advance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  /**
   * Members are collected in order into a buffer that is wrapped as an ArraySeq. The location is
   * taken after the closing bracket has been required.
   */
  private def retrieveArray(): ArrayValue = {
    val values: ArrayBuffer[Value[_]] = new ArrayBuffer[Value[_]]()
    advance()
    ws()
    if (cursorChar != ']') {
      readArrayMembers(values)
    }
    ws()
    require(']')
    new InMemoryJsonArray(ArraySeq(values, streaming = true), this.location())
  }

  /**
   * Recurses once per comma, so the members end at the first value that is not followed by a
   * comma. A trailing comma leads straight into another retrieveNextValue.
   */
  @tailrec
  private def readArrayMembers(values: ArrayBuffer[Value[_]]): Unit = {
    val value = retrieveNextValue()
    values += value
    ws()
    if (ws(',')) readArrayMembers(values)
  }

  private def retrieveObject(): ObjectValue = {
    val kvps: ArrayBuffer[KeyValuePair] = new ArrayBuffer[KeyValuePair]()
    advance()
    ws()
    if (cursorChar != '}') readObjectMembers(kvps)
    ws()
    require('}')
    new InMemoryJsonObject(ObjectSeq(kvps, streaming = true), this.location())
  }

  /**
   * Keys keep their order, and a duplicate key is added as a separate pair.
   */
  @tailrec
  private def readObjectMembers(kvps: ArrayBuffer[KeyValuePair]): Unit = {
    val keyStr = readKey()
    val value = retrieveNextValue()
    kvps += KeyValuePair(KeyValue(keyStr), value)
    ws()
    if (ws(',')) readObjectMembers(kvps)
  }

  def readKey(): String = {
    val keyStr = readString()
    ws()
    require(':')
    keyStr
  }

  def appendCharAndAdvance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  // Bit mask test on the current character
  def canReadChar: Boolean = ((1L << cursorChar) & ((31 - cursorChar) >> 31) & 0x7ffffffbefffffffL) != 0L
}
