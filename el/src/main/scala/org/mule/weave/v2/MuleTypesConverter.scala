/*
 * Converts types between the runtime's metadata model and the language's type model, recursing
 * into array items, object fields and union members while simple types pass by name. The two
 * directions differ on unknown input: toWeaveType turns any other kind into ANY, and toMuleType
 * matches only the four shapes it lists.
 */
package org.mule.weave.v2

import org.mule.metadata.api.{model => mule}
import org.mule.metadata.api.model.MetadataFormat
import org.mule.metadata.api.model.MetadataType
import org.mule.weave.v2.ts._

import scala.collection.JavaConverters._

/**
  * Types between the runtime's metadata model and the language's.
  */
object MuleTypesConverter {

  def toWeaveType(metadataType: MetadataType): WeaveType = metadataType match {
    case a: mule.ArrayType => ArrayType(toWeaveType(a.getType()))
    // A field is optional exactly when it isn't required, and toMuleType negates the flag back, so
    // requiredness survives a round trip.
    case o: mule.ObjectType => ObjectType(o.getFields().asScala.map(f => KeyValuePairType(f.getKey(), toWeaveType(f.getValue()), !f.isRequired())))
    case u: mule.UnionType => UnionType.of(u.getTypes().asScala.map(toWeaveType))
    case s: mule.SimpleType => SimpleType(s.getName())
    // Every other kind of metadata type becomes ANY, so this direction never fails on an unknown
    // type.
    case _ => SimpleType.ANY
  }

  def toMuleType(weaveType: WeaveType, format: MetadataFormat): MetadataType = weaveType match {
    case ArrayType(item) => new mule.ArrayType(format, toMuleType(item, format))
    case ObjectType(properties, _) => new mule.ObjectType(format, properties.map(p => new mule.ObjectFieldType(p.name, toMuleType(p.value, format), !p.optional)).asJava)
    case UnionType(types) => new mule.UnionType(format, types.map(toMuleType(_, format)).asJava)
    case SimpleType(name) => new mule.SimpleType(format, name)
  }
}
