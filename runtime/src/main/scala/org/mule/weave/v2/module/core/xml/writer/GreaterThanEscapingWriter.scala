package org.mule.weave.v2.module.core.xml.writer

import java.io.{FilterWriter, Writer}

/**
 * Escapes text as the default escaper does (`&`, `<`) and `>` as well, for consumers that reject a
 * bare `>`.
 */
class GreaterThanEscapingWriter(out: Writer) extends FilterWriter(out) {

  override def write(c: Int): Unit = {
    c match {
      case '&' => out.write("&amp;")
      case '<' => out.write("&lt;")
      case '>' => out.write("&gt;")
      case _ => out.write(c)
    }
  }

  override def write(cbuf: Array[Char], off: Int, len: Int): Unit = (off until off + len).foreach(i => write(cbuf(i).toInt))

  override def write(str: String, off: Int, len: Int): Unit = (off until off + len).foreach(i => write(str.charAt(i).toInt))
}
