/*
 * Message body holding an array of FileElement inputs, with Java serialization version fixed at
 * 1000.
 */
package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.Body

@SerialVersionUID(1000L)
case class InferImplicitWeaveTypesBody(inputs: Array[FileElement]) extends Body
