package org.mule.weave.v2.hover

import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.WeaveType

case class HoverMessage(resultType: WeaveType, documentation: Option[String])

class HoverService(parsingContext: ParsingContext) {

  def hover(resource: WeaveResource, offset: Int): Option[HoverMessage] = None
}
