/*
 * Carries an OffsetTime, a time of day with its zone offset, as a time value; evaluate returns it
 * as given and schema reports the optional schema fixed at construction.
 */
package org.mule.weave.v2.model.values

import java.time.OffsetTime

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultTimeValue(val value: OffsetTime, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends TimeValue with DelegateLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): OffsetTime = value

  /**
   * This is None when the constructor omits maybeSchema, since that is the parameter's default.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
