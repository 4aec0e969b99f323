package org.mule.weave.v2.module.writer

object WriterHelper {

  /**
   * The key under which text between child elements (mixed content) is kept in an object.
   */
  val TEXT_FIELD_NAME = "__text"
}
