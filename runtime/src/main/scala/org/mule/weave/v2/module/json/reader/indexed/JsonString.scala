/*
 * Wraps a string token as a value that decodes JSON escapes lazily on first evaluation. The
 * encoded text is fetched from the source reader by the token's offset and length. A plain String
 * is unescaped at once, and a buffered sequence is wrapped in a streaming unescaping reader.
 * unescapeChars copies only when it meets a backslash.
 */
package org.mule.weave.v2.module.json.reader.indexed

import java.nio.charset.StandardCharsets

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.{StreamSourceBufferedCharSequence, BufferedCharSequence}
import org.mule.weave.v2.model.values.CharSequenceValue
import org.mule.weave.v2.module.reader.SourceReader

class JsonString(private[this] val token: Array[Long], val sourceReader: SourceReader) extends JsonStreamPointerValue with CharSequenceValue with EmptyLocationCapable {

  /**
   * null means not read yet, and the first evaluate fills it so later calls reuse it.
   */
  private var value: CharSequence = null

  override def evaluate(implicit ctx: EvaluationContext): T = {
    if (value == null) {
      value = readCharSequence()
    }
    value
  }

  private def readCharSequence()(implicit ctx: EvaluationContext): CharSequence = {
    val encodedCharSequence = sourceReader.readEncodedCharSequence(getOffset, getLength)
    encodedCharSequence match {
      case str: String => JsonString.unescapeChars(str)
      case bufferedCharSequence: BufferedCharSequence => StreamSourceBufferedCharSequence(UnescapedJsonBufferedCharSequenceReader(bufferedCharSequence))
      case _ => JsonString.unescapeChars(encodedCharSequence)
    }
  }

  def getLength(): Long = JsonTokenHelper.getValueLength(token)

  def getOffset(): Long = JsonTokenHelper.getOffset(token)

}

object JsonString {

  val QUOTED_BYTES = "\"".getBytes(StandardCharsets.UTF_8)

  /**
   * No builder is made until the first backslash. Then the text before it is copied and escapes
   * are replaced as they are met. For example, a\nb gives a, a newline, then b. With no backslash,
   * the input is returned as a String.
   */
  def unescapeChars(cs: CharSequence): String = {
    var i = 0
    var result: java.lang.StringBuilder = null
    while (i < cs.length()) {
      val next = cs.charAt(i)
      i += 1
      // A backslash as the last character is not treated as an escape.
      if (next == '\\' && i < cs.length) {
        if (result == null) {
          result = new java.lang.StringBuilder(cs.subSequence(0, i - 1))
        }
        val controlChar = cs.charAt(i)
        i += 1
        controlChar match {
          case '"' | '/' | '\\' => result.append(controlChar)
          case 'b' => result.append('\b')
          case 'f' => result.append('\f')
          case 'n' => result.append('\n')
          case 'r' => result.append('\r')
          case 't' => result.append('\t')
          case 'u' => {
            // We assume that the next 4 characters are hex digits
            val hexChars = new Array[Char](4)
            var index = 0
            while (index < 4 && i < cs.length) {
              val unicodeChar = cs.charAt(i)
              i += 1
              hexChars(index) = unicodeChar
              index += 1
            }
            // Reads up to four characters as hex, so 0041 gives 65, which is appended as A.
            val codePoint = Integer.parseInt(new String(hexChars), 16)
            result.appendCodePoint(codePoint)
          }
        }
      } else if (result != null) {
        result.append(next)
      }
    }
    if (result == null) {
      cs.toString
    } else {
      result.toString
    }
  }

}
