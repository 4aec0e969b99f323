/*
 * Holds a fixed ZonedDateTime: evaluate ignores the context and returns it, and schema returns the
 * Option given at construction.
 */
package org.mule.weave.v2.model.values

import java.time.ZonedDateTime

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * Unlike the sibling value classes, the schema argument has no default here, so callers must pass
 * one, even None.
 */
class DefaultDateTimeValue(val value: ZonedDateTime, override val delegate: LocationCapable, maybeSchema: Option[Schema]) extends DateTimeValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): ZonedDateTime = value

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
