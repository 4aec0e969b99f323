package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.parser.location.IndexedLocation

/**
 * A point of a JSON input: character offset, and line and column counted from 1.
 */
class JsonLocation(val index: Long, val line: Int, val column: Int, val inputName: String) extends IndexedLocation {
  override def locationString(): String = s"$inputName@[$line:$column]"
}
