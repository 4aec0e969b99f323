// Stand-in for the integration runtime's message (org.mule.runtime.api.message.Message): a payload and its attributes.
package org.mule.runtime.api.message

class Message(payload: AnyRef, attributes: AnyRef) {
  def getPayload(): AnyRef = payload

  def getAttributes(): AnyRef = attributes
}
