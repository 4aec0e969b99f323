/*
 * Wraps a fixed Type as a type value whose schema is decided once, at construction; evaluate
 * returns the stored type whatever context is passed.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultTypeValue(val value: Type, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends TypeValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): Type = value

  /**
   * Yields the constructor's maybeSchema, which is None unless one was given.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
