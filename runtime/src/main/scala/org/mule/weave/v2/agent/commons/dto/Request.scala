/*
 * Wraps a ClientRequest in a serializable request: InternalRequest carries only it, while
 * CustomRequest also carries a classpath array of strings.
 */
package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.ClientRequest

@SerialVersionUID(1000L)
trait Request extends Serializable {

  def clientRequest: ClientRequest

}

@SerialVersionUID(1000L)
case class InternalRequest(override val clientRequest: ClientRequest) extends Request

/**
 * Case-class equality compares the classpath array by reference, not by contents.
 */
@SerialVersionUID(1000L)
case class CustomRequest(override val clientRequest: ClientRequest, val classpath: Array[String]) extends Request
