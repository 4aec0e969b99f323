package org.mule.weave.v2.module.pojo.reader

import java.beans.Introspector

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.SimpleLocation

/**
 * Marks Java values that are costly to copy: they are read where they stand.
 */
trait JavaHeavyValue

/**
 * An array over a Java object (a collection, a cursor); its location is the path it was reached by.
 */
trait JavaArrayValue extends ArrayValue with JavaValue[Any] {
  override def location(): Location = SimpleLocation(locationString())
}

/**
 * A Java bean as an object: each readable property of clazz is a field, read when the object is evaluated.
 */
class JavaBeanObjectValue(obj: Any, clazz: Class[_], val locationString: () => String) extends ObjectValue with JavaValue[ObjectSeq] {

  override def underlying()(implicit ctx: EvaluationContext): Any = obj

  override def location(): Location = SimpleLocation(locationString())

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = {
    val properties = Introspector.getBeanInfo(clazz, classOf[Object]).getPropertyDescriptors.toSeq.filter(_.getReadMethod != null)
    ObjectSeq(properties.map(p => KeyValuePair(KeyValue(p.getName), JavaValue(p.getReadMethod.invoke(obj), JavaLocation.propertyAccess(locationString, p.getName)))))
  }
}

object JavaLocation {
  def propertyAccess(loc: () => String, name: String): () => String = () => s"${loc()}.$name"
}
