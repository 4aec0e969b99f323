/*
 * Exposes a java.net.URI as a URI value; evaluate returns the stored URI and schema returns the
 * optional schema passed in, None by default.
 */
package org.mule.weave.v2.model.values

import java.net.URI

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultUriValue(val value: URI, override val delegate: LocationCapable, maybeSchema: Option[Schema] = None) extends UriValue with DelegateLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): URI = value

  /**
   * The context is not consulted, so the same Option comes back on every call.
   */
  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
