/*
 * Writes a value through the subclass's doWrite; when hasSchema is set, it then appends the
 * property count and each key followed by its nested command.
 */
package org.mule.weave.v2.module.dwb.writer

import scala.collection.mutable.ArrayBuffer

trait WriteCommand {

  var hasSchema: Boolean = false

  val propKeys: ArrayBuffer[String] = new ArrayBuffer[String](0)
  val propValues: ArrayBuffer[WriteCommand] = new ArrayBuffer[WriteCommand](0)

  def addPropertyKey(name: String): Unit = {
    propKeys += name
  }

  def addPropertyValue(value: WriteCommand): Unit = {
    propValues += value
  }

  final def execute(writer: WeaveBinaryWriter): Unit = {
    doWrite(writer, hasSchema)
    if (hasSchema) {
      writer.writeShort(propKeys.size)
      // zip stops at the shorter buffer while the count comes from propKeys, so keys and values
      // must be added in pairs.
      for (i <- propKeys.zip(propValues)) {
        writer.writeSchemaPropertyKey(i._1)
        i._2.execute(writer)
      }
    }
  }

  protected def doWrite(writer: WeaveBinaryWriter, hasSchema: Boolean): Unit

}
