package org.mule.weave.v2.api.tooling.message

import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.location.WeaveLocation

/**
  * A message found by a tool that checks scripts, with where it was found.
  */
case class ValidationMessage(message: Message, location: WeaveLocation)
