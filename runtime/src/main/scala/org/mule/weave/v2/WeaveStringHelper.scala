package org.mule.weave.v2

object WeaveStringHelper {

  def escapeString(strValue: String): String = {
    val result = new StringBuilder

    def appendEscapedChar(n: Char) {
      n match {
        case '"'  => result.append("\\\"")
        case '\\' => result.append("\\\\")
        case '\b' => result.append("\\b") /* \u0008: backspace (BS) */
        case '\t' => result.append("\\t") /* \u0009: horizontal tab (HT) */
        case '\n' => result.append("\\n") /* \u000a: linefeed (LF) */
        case '\f' => result.append("\\f") /* \u000c: form feed (FF) */
        case '\r' => result.append("\\r") /* \u000d: carriage return (CR) */
        case c    => result.append(c)
      }
    }

    val len = strValue.length();
    for (i <- 0 until len) {
      appendEscapedChar(strValue.charAt(i))
    }

    result.toString()
  }

}
