/*
 * Wraps a fixed LocalTime whose evaluate returns it without using the context; schema returns the
 * constructor Option, None when omitted, and the delegate is passed for location.
 */
package org.mule.weave.v2.model.values

import java.time.LocalTime

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultLocalTimeValue(val value: LocalTime, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends LocalTimeValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): LocalTime = value

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
