/*
 * Wraps a SchemaProperty that is already computed so it can travel as a runtime value; evaluating
 * it returns that same property and ignores the context.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultSchemaPropertyValue(val value:SchemaProperty, override val delegate:LocationCapable, theSchema:Option[Value[Schema]] = None) extends SchemaPropertyValue with DelegateLocationCapable{
  override def evaluate(implicit ctx: EvaluationContext): SchemaProperty = value

  /**
   * Materializing returns this instance because the property is held eagerly, so there is nothing
   * to force or copy.
   */
  override def materialize(implicit ctx: EvaluationContext):Value[SchemaProperty] = this
}
