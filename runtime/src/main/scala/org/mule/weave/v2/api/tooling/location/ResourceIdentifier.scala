package org.mule.weave.v2.api.tooling.location

/**
  * Names a resource (a module or script) to the tools: `a::b::C`.
  */
trait ResourceIdentifier {
  def getFQNIdentifier: String
}
