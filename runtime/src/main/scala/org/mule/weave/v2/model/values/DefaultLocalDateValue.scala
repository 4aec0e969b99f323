/*
 * Wraps a fixed LocalDate: evaluate ignores the context and returns it, schema returns the
 * constructor Option, which defaults to None, and the delegate is passed for location.
 */
package org.mule.weave.v2.model.values

import java.time.LocalDate

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultLocalDateValue(val value: LocalDate, val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends LocalDateValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): LocalDate = value

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema

}
