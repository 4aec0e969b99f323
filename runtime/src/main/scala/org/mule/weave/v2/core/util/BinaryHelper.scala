package org.mule.weave.v2.core.util

import org.mule.weave.v2.core.exception.InvalidBase64ContentException
import org.mule.weave.v2.core.exception.binary.InvalidHexStringContentException
import org.mule.weave.v2.core.io.{ MemoryService, SeekableStream }
import org.mule.weave.v2.model.structure.{ Base64DecodedInputStream, Base64EncodedBufferedCharSequence }
import org.mule.weave.v2.model.values.BinaryValue
import org.mule.weave.v2.parser.location.LocationCapable

import java.io.InputStream
import java.util.Base64

/**
 * Helpers that convert between binary content and its Base64 or hexadecimal text forms.
 */
object BinaryHelper {

  /**
    * When Mule decodes a string to binary content, it must be translated to the array of bytes that represents that string.
    */
  def fromBase64String(base64String: String, locationCapable: LocationCapable): Array[Byte] = {
    try {
      val sanitized = Base64Helper.sanitize(base64String)
      Base64.getDecoder.decode(sanitized)
    } catch {
      // The JDK decoder reports malformed Base64 as IllegalArgumentException; it is rethrown with
      // the caller's location so the error points at the source.
      case illegalArgumentException: IllegalArgumentException =>
        throw new InvalidBase64ContentException(locationCapable.location(), illegalArgumentException.getMessage)
    }
  }

  /**
    * Creates an input stream from a CharSequence
    *
    * @param charSequence The character sequence to read from
    */
  def fromBase64CharSequence(charSequence: CharSequence, locationCapable: LocationCapable): InputStream = {
    new Base64DecodedInputStream(charSequence, locationCapable)
  }

  /**
    * When Mule encodes binary content to a String, it should encode it using base 64.
    * All strings that are obtained as a result of encoding binary, must be interpretable as a sequence of bytes that represents the encoded string in base 64
    *
    * @param binaryContent The binary content to encode
    */
  def toBase64String(binaryContent: SeekableStream, memoryService: MemoryService): String = {
    val bytes = BinaryValue.getBytesFromSeekableStream(binaryContent, memoryService)
    Base64.getEncoder.encodeToString(bytes)
  }

  /**
    * Encodes a seekable stream as a Char Sequence
    *
    * @param seekableStream The stream to encode
    */
  def toBase64CharSequence(seekableStream: SeekableStream, memoryService: MemoryService, bufferSize: Int): CharSequence = {
    Base64EncodedBufferedCharSequence(seekableStream, memoryService, bufferSize)
  }

  //Works for both upper and lower case
  def fromHexString(hexString: String, locationCapable: LocationCapable): Array[Byte] = {
    val len: Int = hexString.length
    // An odd length is rejected first because the loop reads two characters at a time, and
    // charAt(i + 1) would run past the end.
    if (len % 2 != 0) {
      throw new InvalidHexStringContentException(locationCapable.location(), "hexBinary needs to be even-length: " + hexString)
    }
    val out: Array[Byte] = new Array[Byte](len / 2)
    var i: Int = 0
    while (i < len) {
      val h: Int = hexToBin(hexString.charAt(i))
      val l: Int = hexToBin(hexString.charAt(i + 1))
      // hexToBin returns -1 for any character outside 0-9, A-F and a-f.
      if (h == -1 || l == -1) {
        throw new InvalidHexStringContentException(locationCapable.location(), "contains illegal character for hexBinary: " + hexString)
      }
      // The high digit counts 16 times. For "FF", 15 * 16 + 15 = 255, which toByte stores as the
      // signed byte -1.
      out(i / 2) = (h * 16 + l).toByte
      i += 2
    }
    return out
  }

  private def hexToBin(ch: Char): Int = {
    if ('0' <= ch && ch <= '9') {
      return ch - '0'
    }
    if ('A' <= ch && ch <= 'F') {
      return ch - 'A' + 10
    }
    if ('a' <= ch && ch <= 'f') {
      return ch - 'a' + 10
    }
    // -1 is the sentinel for "not a hex digit".
    return -1
  }

  /**
   * Uppercase digits only; fromHexString accepts both cases, so this output parses back.
   */
  private val hexCode: Array[Char] = "0123456789ABCDEF".toCharArray

  def toHexString(binaryContent: Array[Byte]): String = {
    val r: StringBuilder = new StringBuilder(binaryContent.length * 2)
    binaryContent.foreach { b =>
      // Bytes are signed, so the shift sign-extends and the mask keeps only the high nibble. For
      // -1 (0xFF), -1 >> 4 is -1, and & 0xF gives 15, which is 'F'.
      r.append(hexCode((b >> 4) & 0xF))
      r.append(hexCode((b & 0xF)))
    }
    return r.toString
  }
}
