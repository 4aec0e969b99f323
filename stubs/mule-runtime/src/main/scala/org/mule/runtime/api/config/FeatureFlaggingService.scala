// Stand-in for the integration runtime's feature flags (org.mule.runtime.api.config): the two features the language asks about.
package org.mule.runtime.api.config

import java.util.Optional

/**
  * A behaviour the runtime turns on or off per application; the system property, when set, overrides it.
  */
class MuleRuntimeFeature private(name: String, overridingSystemPropertyName: String) {
  def getOverridingSystemPropertyName(): Optional[String] = Optional.ofNullable(overridingSystemPropertyName)

  override def toString: String = name
}

object MuleRuntimeFeature {
  val DW_HONOUR_MIXED_CONTENT_STRUCTURE = new MuleRuntimeFeature("DW_HONOUR_MIXED_CONTENT_STRUCTURE", "com.garletia.dw.xmlReader.honourMixedContentStructure")
  val DW_REMOVE_SHADOWED_IMPLICIT_INPUTS = new MuleRuntimeFeature("DW_REMOVE_SHADOWED_IMPLICIT_INPUTS", null)
}

trait FeatureFlaggingService {
  def isEnabled(feature: MuleRuntimeFeature): Boolean
}
