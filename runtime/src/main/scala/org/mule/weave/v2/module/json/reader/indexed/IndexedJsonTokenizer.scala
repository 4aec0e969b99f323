/*
 * Scans JSON text in one pass into a flat array of packed Long tokens and builds a JsonRootValue
 * over them. readValue dispatches on the first character of each value and appends one token per
 * scalar, key or container start, tagged with the current nesting depth. Strings and numbers are
 * stored only as a character offset and length, so their text is not copied. Some tokens are also
 * fed to a location cache keyed by their index in the array. That cache is built only after the
 * whole value is read.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.common.LocationCacheBuilder
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.module.json.reader.indexed.JsonTokenType.JsonTokenType
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.{LocationCaches, TokenArray}

import scala.annotation.tailrec

class IndexedJsonTokenizer(override val name: String, override val input: SourceReader)
                          (implicit ctx: EvaluationContext) extends JsonTokenizer {

  /**
   * Nesting level written into each token: 0 for the root value, raised by one inside each array
   * or object by inner.
   */
  private var depth: Int = 0
  /**
   * Tokens are kept in document order, and a token's position here is the index that the location
   * cache stores.
   */
  private val tokenBuffer = ctx.registerCloseable(new TokenArray())
  private val lcBuilder = new LocationCacheBuilder(JsonTokenHelper)

  /**
   * Every token is appended to the buffer. Only flagged tokens also go to the location cache,
   * under their index, which is length - 1 once appended.
   */
  def addToken(token: Array[Long], putTokenInLC: Boolean): Unit = {
    this.tokenBuffer += token
    if (putTokenInLC) {
      lcBuilder.addToken(token, tokenBuffer.length - 1)
    }
  }

  /**
   * Returns the offset just past the opening quote, the length in character locations up to the
   * closing quote, and the parsed text. Object keys use this because a key token needs its name.
   */
  def readStringContent(): (Long, Int, String) = {
    requireChar('\"')
    val start = cursorCharLocation()
    val str = parseString
    val length: Int = (cursorCharLocation() - start).toInt
    require('"')
    (start, length, str)

  }

  /**
   * Skips a string body without building any text, returning only its offset and length.
   */
  protected def readString(): (Long, Int) = {
    require('\"')
    val start = cursorCharLocation()
    while (readChar) {
      advance()
    }
    val length: Int = (cursorCharLocation() - start).toInt
    require('"')
    (start, length)
  }

  /**
   * Reads exactly one top-level value, then builds the cache from the tokens gathered so far, then
   * allows only trailing whitespace before end of input.
   */
  def tokens: (TokenArray, LocationCaches) = {
    ws()
    readValue(putTokenInLC = true)
    val locationCaches = ctx.registerCloseable(lcBuilder.build())
    ws()
    eof()
    (tokenBuffer, locationCaches)
  }

  def parse: Value[_] = {
    val (tokenArray, locationCaches) = tokens
    JsonRootValue(tokenArray, locationCaches, input, this.name)
  }

  private def readValue(putTokenInLC: Boolean): Unit = {
    ws()
    // The token position is taken before any character is consumed, so it points at the value's
    // first character.
    val at = cursorCharLocation()
    cursorChar() match {
      case 'f' => {
        requireFalse
        addToken(JsonTokenHelper.createFalse(depth, at), putTokenInLC)
      }
      case 't' => {
        requireTrue()
        addToken(JsonTokenHelper.createTrue(depth, at), putTokenInLC)
      }
      case 'n' => {
        requireNull()
        addToken(JsonTokenHelper.createNull(depth, at), putTokenInLC)
      }
      case '"' => {
        val (offset, length) = readString()
        addToken(JsonTokenHelper.create(JsonTokenType.String, depth, offset, length), putTokenInLC)
      }
      case '[' => {
        inner(at, JsonTokenType.ArrayStart, JsonTokenType.ArrayEnd, readArray, ']', putTokenInLC)
      }
      case '{' => {
        inner(at, JsonTokenType.ObjectStart, JsonTokenType.ObjectEnd, readObject, '}', putTokenInLC)
      }

      // A number token holds its start position and its character length. For example, -12.5e3
      // gives length 7.
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' => {
        addToken(JsonTokenHelper.create(JsonTokenType.Number, depth, at, readNumber()), putTokenInLC)
      }
      case _@e => fail(s"false or true or null or {...} or [...] or number but was ${e}.")
    }
  }


  private def readNumber(): Int = {
    val start = cursorCharLocation()
    advanceIf('-')
    readInt()
    readFrac()
    readExp()
    (cursorCharLocation() - start).toInt
  }

  /**
   * A leading 0 is taken on its own. In 012 only the 0 belongs to the number, and the 1 is left
   * for the caller to reject.
   */
  private def readInt(): Unit = {
    if (!advanceIf('0')) {
      readOneOrMoreDigits()
    }
  }

  private def readFrac(): Unit = {
    if (advanceIf('.')) {
      readOneOrMoreDigits()
    }
  }

  private def readExp(): Unit = {
    if (advanceIf('e') || advanceIf('E')) {
      // The exponent sign is optional and may be - or +, and at least one digit must follow it.
      if (!advanceIf('-')) {
        advanceIf('+')
      }
      readOneOrMoreDigits()
    }
  }

  private def readOneOrMoreDigits(): Unit = {
    if (readDigit()) {
      readZeroOrMoreDigits()
    }
    else {
      fail("readDigit")
    }
  }

  @tailrec final protected def readZeroOrMoreDigits(): Unit = {
    if (readDigit()) {
      readZeroOrMoreDigits()
    }
  }

  /**
   * A character counts as a digit only if it is 0 to 9 and advance() also returns true.
   */
  protected def readDigit(): Boolean = cursorChar >= '0' && cursorChar <= '9' && advance()

  /**
   * Adds a start token of length 1 at the bracket and moves past the bracket. The children are
   * read one level deeper, then the closing character is required after whitespace.
   */
  private def inner(at: Long, start: JsonTokenType, end: JsonTokenType, inner: () => Unit, req: Char, putTokenInLC: Boolean): Unit = {
    val startToken = JsonTokenHelper.create(start, depth, at, 1)
    addToken(startToken, putTokenInLC)
    advance()
    depth += 1
    inner()
    depth -= 1
    ws()
    require(req)
  }

  private def readObject(): Unit = {
    ws()
    if (cursorChar != '}') {
      readObjectMembers()
    }
  }

  /**
   * Each key is added to the location cache at the object's inner depth, but its value is not.
   * Tail recursion repeats the loop while a comma follows.
   */
  @tailrec private def readObjectMembers(): Unit = {
    ws()
    val (offset, length, keyName) = readStringContent
    addToken(JsonTokenHelper.createKey(keyName, JsonTokenType.Key, depth, offset, length), putTokenInLC = true)
    ws()
    require(':')
    ws()
    readValue(putTokenInLC = false)
    if (ws(',')) {
      readObjectMembers()
    }
  }

  /**
   * Array elements, unlike object values, all go into the location cache. An empty array adds no
   * tokens beyond its start.
   */
  private def readArray(): Unit = {
    ws()
    if (cursorChar != ']') {
      do {
        readValue(putTokenInLC = true)
      } while (ws(','))
    }
  }

}
