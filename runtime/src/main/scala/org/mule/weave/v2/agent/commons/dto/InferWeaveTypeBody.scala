/*
 * Message body holding a single FileElement in its inputs field, with Java serialization version
 * fixed at 1000.
 */
package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.Body

@SerialVersionUID(1000L)
case class InferWeaveTypeBody(inputs: FileElement) extends Body
