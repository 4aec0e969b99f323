package org.mule.weave.v2.module.reader

import java.io.InputStreamReader

import org.mule.weave.v2.model.EvaluationContext

object ReaderHelper {

  /**
   * The whole content of a text source, decoded in its charset, without a leading byte order mark.
   */
  def readText(sourceProvider: SourceProvider)(implicit ctx: EvaluationContext): String = {
    val in = new InputStreamReader(sourceProvider.asInputStream, sourceProvider.charset)
    try {
      val builder = new java.lang.StringBuilder()
      val buffer = new Array[Char](8192)
      var n = in.read(buffer)
      while (n >= 0) {
        builder.append(buffer, 0, n)
        n = in.read(buffer)
      }
      if (builder.length() > 0 && builder.charAt(0) == '\uFEFF') builder.substring(1) else builder.toString
    } finally {
      in.close()
    }
  }
}
