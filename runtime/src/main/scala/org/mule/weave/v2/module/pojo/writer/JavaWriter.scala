/*
 * Converts an evaluated value into plain Java objects. toJava recurses through objects and arrays,
 * sends each field through a MapEntry with that field's schema, and narrows numbers to the
 * smallest fitting class. Any kind it doesn't handle directly goes to ObjectEntry. JavaWriter only
 * stores toJava's output as its result.
 */
package org.mule.weave.v2.module.pojo.writer

import java.time.ZonedDateTime
import java.util

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.pojo.writer.entry.MapEntry
import org.mule.weave.v2.module.pojo.writer.entry.ObjectEntry

/**
 * Builds Java objects from a value: objects become `LinkedHashMap`s (field order kept), arrays
 * `ArrayList`s, numbers `Integer`, `Long`, `BigInteger` or `BigDecimal` (the smallest that holds
 * them), dates their java.time objects. The object is the writer's `result`.
 */
class JavaWriter(classLoader: ClassLoader, val settings: Settings = new Settings {}) extends org.mule.weave.v2.module.writer.Writer {

  /**
   * Holds null until a value has been written.
   */
  private var root: Any = _

  override def result: Any = root

  override def dataFormat: Option[DataFormat[_, _]] = Some(JavaDataFormat)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    root = JavaWriter.toJava(value)
  }
}

object JavaWriter {

  def apply(classLoader: ClassLoader): JavaWriter = new JavaWriter(classLoader)

  def toJava(value: Value[_])(implicit ctx: EvaluationContext): Any = {
    value.evaluate match {
      case obj: ObjectSeq =>
        val map = new util.LinkedHashMap[String, Any]()
        // The field's schema goes to its MapEntry together with the converted value.
        obj.toIterator().foreach(kvp => new MapEntry(value, kvp._1.evaluate.name, map, kvp._2.schema).write(toJava(kvp._2)))
        map
      case arr: ArraySeq =>
        val list = new util.ArrayList[Any]()
        arr.toIterator().foreach(v => list.add(toJava(v)))
        list
      case n: Number =>
        val d = n.toBigDecimal
        // Examples: 2.0 and 3 become Integer, 3000000000 becomes Long, 1e20 becomes BigInteger,
        // and 1.5 stays BigDecimal.
        if (d.isValidInt) Integer.valueOf(d.toInt)
        else if (d.isValidLong) java.lang.Long.valueOf(d.toLong)
        else if (d.isWhole) d.toBigInt.bigInteger
        else d.bigDecimal
      case s: CharSequence => s.toString
      case b: Boolean => java.lang.Boolean.valueOf(b)
      // Only ZonedDateTime is returned as it is; other dates, times and remaining kinds fall
      // through to ObjectEntry.
      case d: ZonedDateTime => d
      case other => new ObjectEntry(value, other, value.schema).value()
    }
  }
}
