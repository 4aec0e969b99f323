/*
 * Wraps an already compiled Scala Regex; evaluate hands back the same instance on every call,
 * schema returns the constructor Option, None by default, and the delegate is passed for location.
 */
package org.mule.weave.v2.model.values

import scala.util.matching.Regex

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultRegexValue(val value: Regex, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends RegexValue with DelegateLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): Regex = value

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
