/*
 * Writer entry wrapping an already-built element: writes are ignored, and both the reported type
 * and the value come from that element.
 */
package org.mule.weave.v2.module.pojo.writer.entry

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.module.pojo.writer.WriterEntry
import org.mule.weave.v2.parser.location.LocationCapable

class ObjectEntry(override val location: LocationCapable,
                  element: Any, sval: Option[Schema])(implicit ctx: EvaluationContext) extends WriterEntry {

  override def write(value: Any): Unit = {
    //no op
  }

  /**
   * Uses the element's runtime class, so a subclass instance reports the subclass.
   */
  override def entryType(): Class[_] = {
    element.getClass
  }

  override def value(): Any = {
    element
  }
}
