/*
 * Builds an ObjectValue from objects, attribute sets, schemas, namespaces, or any value that
 * carries a key. Each source type is first turned into an ObjectSeq, which is then wrapped with
 * the caller's location and the full target type. Other inputs throw
 * UnsupportedTypeCoercionException.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.KeyCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, NameSeq, NameValuePair, Namespace, ObjectSeq}
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.LocationCapable

import scala.collection.mutable.ArrayBuffer

object ObjectCoercer extends ValueCoercer[ObjectValue] {

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): ObjectValue = {
    val result = c.valueType match {
      case ObjectType => {
        c.evaluate.asInstanceOf[ObjectSeq]
      }
      case AttributesType => {
        val value: Stream[NameValuePair] = c.evaluate.asInstanceOf[NameSeq].toStream
        // The Stream maps attributes lazily, and each name-value pair becomes a key-value pair in
        // the same order.
        val keyValuePairs: Stream[KeyValuePair] = value.map(nv => new KeyValuePair(nv._1, nv._2))
        ObjectSeq(keyValuePairs)
      }
      case SchemaType => {
        val s = c.evaluate.asInstanceOf[Schema]
        val builder = new ArrayBuffer[KeyValuePair]()

        // Only defined schema properties become fields, always in the order class, format, locale,
        // unit, so a schema with none of them yields an empty object.
        if (s.class_.isDefined) {
          builder += new KeyValuePair(KeyValue("class"), StringValue(s.class_.get))
        }
        if (s.format.isDefined) {
          builder += new KeyValuePair(KeyValue("format"), StringValue(s.format.get))
        }
        if (s.locale.isDefined) {
          builder += new KeyValuePair(KeyValue("locale"), StringValue(s.locale.get))
        }
        if (s.unit.isDefined) {
          builder += new KeyValuePair(KeyValue("unit"), StringValue(s.unit.get))
        }

        ObjectSeq(builder.result())
      }
      case NamespaceType => {
        val namespace = c.evaluate
        // The namespace becomes a two-field object, uri first and prefix second.
        ObjectSeq(Seq(new KeyValuePair(KeyValue("uri"), StringValue(namespace.asInstanceOf[Namespace].uri)), new KeyValuePair(KeyValue("prefix"), StringValue(namespace.asInstanceOf[Namespace].prefix))))
      }
      case _ => c match {
        // A value with a real key becomes a one-field object that maps that key to the value
        // itself. A value whose key is undefined falls through to the error.
        case k: KeyCapable if (k.key != KeyValue.undefined) => ObjectSeq(List(new KeyValuePair(k.key, c)))
        case _ => throw UnsupportedTypeCoercionException(c.location(), c.valueType, ObjectType, c)
      }
    }
    ObjectValue(result, locationCapable, targetType)
  }
}
