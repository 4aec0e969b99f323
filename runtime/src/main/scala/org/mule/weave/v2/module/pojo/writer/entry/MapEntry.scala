/*
 * Writer entry that puts written values into a caller-supplied Java map under one fixed key.
 */
package org.mule.weave.v2.module.pojo.writer.entry

import java.util

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.module.pojo.writer.WriterEntry
import org.mule.weave.v2.parser.location.LocationCapable

class MapEntry(override val location: LocationCapable,
               name: String,
               container: util.Map[String, Any],
               sval: Option[Schema])
              (implicit ctx: EvaluationContext) extends WriterEntry {

  def write(value: Any): Unit = {
    // A second write overwrites the first, since put replaces the value held under name.
    container.put(name, value)
  }

  override def value(): Any = {
    container
  }
}
