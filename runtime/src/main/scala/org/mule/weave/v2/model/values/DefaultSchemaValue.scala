/*
 * Holds a ready Schema as a value and also carries an optional schema describing that value, which
 * the caller must always supply because it has no default.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultSchemaValue(val value: Schema, override val delegate: LocationCapable, maybeSchema: Option[Schema]) extends SchemaValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): Schema = value

  override def materialize(implicit ctx: EvaluationContext): Value[Schema] = this

  /**
   * Returns the constructor's maybeSchema unchanged, not the wrapped value; passing None means the
   * value has no attached schema.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
