package org.mule.weave.v2.el

import org.mule.runtime.api.config.{FeatureFlaggingService, MuleRuntimeFeature}
import org.mule.weave.v2.model.service.{RuntimeProperty, RuntimePropertyResolver}

object MuleRuntimePropertyResolver {

  def apply(featureFlaggingService: Option[FeatureFlaggingService]): MuleRuntimePropertyResolver =
    new MuleRuntimePropertyResolver(featureFlaggingService)

}

/**
 * Takes the feature flagging service (if defined) and knows how to resolve the dw mule runtime features
 * @param maybeFeatureFlaggingService an optional feature flagging service as passed to the weave expression language
 *                                    configuration by the mule runtime
 */
class MuleRuntimePropertyResolver(maybeFeatureFlaggingService: Option[FeatureFlaggingService]) extends RuntimePropertyResolver {

  /**
   * Only these features can be resolved. Any other property name yields None.
   */
  val dwMuleRuntimeFeatures: Seq[MuleRuntimeFeature] = Seq(
    MuleRuntimeFeature.DW_HONOUR_MIXED_CONTENT_STRUCTURE,
    MuleRuntimeFeature.DW_REMOVE_SHADOWED_IMPLICIT_INPUTS)

  override def resolve(fullPropertyName: String): Option[RuntimeProperty] = maybeFeatureFlaggingService match {
    // Without a feature flagging service every lookup yields None.
    case None => None
    case Some(ffs) =>
      // Features are matched by their overriding system property name, not by the feature name.
      val runtimeFeature = dwMuleRuntimeFeatures.find(mrf => mrf.getOverridingSystemPropertyName.orElse("") == fullPropertyName)
      if (runtimeFeature.isDefined) {
        val enabled = ffs.isEnabled(runtimeFeature.get)
        // The flag is reported as the string "true" or "false".
        Some(RuntimeProperty(Some(enabled.toString)))
      } else None
  }
}
