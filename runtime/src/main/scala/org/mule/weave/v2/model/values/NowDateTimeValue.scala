/*
 * Date-time value with no fixed time: each evaluate reads the system clock in the default zone.
 */
package org.mule.weave.v2.model.values

import java.time.ZonedDateTime

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable

class NowDateTimeValue extends DateTimeValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): ZonedDateTime = ZonedDateTime.now
}
