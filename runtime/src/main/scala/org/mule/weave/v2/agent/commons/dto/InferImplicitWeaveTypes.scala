/*
 * Result payload holding an array of WeaveTypeEntry values, with Java serialization version fixed
 * at 1000.
 */
package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.Result

@SerialVersionUID(1000L)
case class InferImplicitWeaveTypes(types: Array[WeaveTypeEntry]) extends Result
