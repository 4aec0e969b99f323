/*
 * Supplies Stax2 escaping writers that wrap output in GreaterThanEscapingWriter. A byte stream is
 * first wrapped in an OutputStreamWriter using the given encoding name, while a Writer is wrapped
 * directly and enc is ignored.
 */
package org.mule.weave.v2.module.core.xml.writer

import org.codehaus.stax2.`io`.EscapingWriterFactory
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer

class GreaterThanEscapingWriterFactory extends EscapingWriterFactory {

  override def createEscapingWriterFor(w: Writer, enc: String): Writer = {
    new GreaterThanEscapingWriter(w)
  }

  override def createEscapingWriterFor(out: OutputStream, enc: String): Writer = {
    new GreaterThanEscapingWriter(new OutputStreamWriter(out, enc))
  }

}
