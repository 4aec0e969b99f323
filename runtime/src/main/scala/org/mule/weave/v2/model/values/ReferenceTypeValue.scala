/*
 * Type value whose schema is not stored but computed on demand by a resolver function, unlike
 * DefaultTypeValue, which holds a fixed one; the type itself stays fixed.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.LocationCapable

class ReferenceTypeValue(val value: Type, override val delegate: LocationCapable, val metadataResolver: (EvaluationContext) => Option[Schema]) extends TypeValue with DelegateLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): Type = value

  /**
   * Calls metadataResolver with the current context on every call, with no caching, so repeated
   * calls rerun it and may give different results for different contexts.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = metadataResolver(ctx)

}
