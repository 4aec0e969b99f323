/*
 * Extended types give a super type a new name. Base type and coercion come from the super type's
 * base, and the weight sits ten below the super type's. The schema is rebuilt on each call by
 * merging both property sets, keyed by evaluated property name.
 */
package org.mule.weave.v2.model.types

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values.coercion.{ExtendedTypeCoercer, ValueCoercer}
import org.mule.weave.v2.model.values.Value

case class ExtendedType(typeName: String, superTypeValue: Type, schemaValue: Option[Value[Schema]]) extends Type {

  override def name: String = typeName

  override def baseType(implicit ctx: EvaluationContext): Type = superTypeValue.baseType

  // Properties of this type replace those of the super type that share the same name
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = {
    val actualProperties = schemaValue.map(schemaVal => schemaVal.evaluate(ctx).properties.map(property => (property.name.evaluate(ctx), property)).toMap).getOrElse(Map())
    val superTypeProperties = superTypeValue.schema(ctx).map(superSchema => superSchema.properties.map(property => (property.name.evaluate(ctx), property)).toMap).getOrElse(Map())
    // The result is always Some, even when neither side has a schema. An absent schema counts as
    // no properties, and the output order follows Map iteration rather than declaration order.
    Some(Schema((superTypeProperties ++ actualProperties).values.toSeq))
  }

  /**
   * For example, a super type of weight 50 gives 40.
   */
  override def weight: Int = superTypeValue.weight - 10

  override def coercer(implicit ctx: EvaluationContext): ValueCoercer[Value[_]] = {
    // The wrapped coercer is the base type's, found through the whole super type chain, not the
    // direct super type's.
    new ExtendedTypeCoercer(baseType(ctx).coercer(ctx))
  }
}
