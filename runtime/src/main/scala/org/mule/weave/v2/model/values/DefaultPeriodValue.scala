/*
 * Wraps a fixed TemporalAmount, so either a java.time Period or a Duration can be held; evaluate
 * returns it untouched and schema returns the constructor Option, None by default.
 */
package org.mule.weave.v2.model.values

import java.time.temporal.TemporalAmount

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultPeriodValue(val value: TemporalAmount, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends PeriodValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): TemporalAmount = value

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
