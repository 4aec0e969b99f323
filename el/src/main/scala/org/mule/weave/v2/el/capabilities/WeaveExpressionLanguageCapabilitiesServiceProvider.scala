/*
 * Registers a WeaveExpressionLanguageCapabilitiesService as the runtime implementation of
 * ExpressionLanguageCapabilitiesService, through one ServiceDefinition.
 */
package org.mule.weave.v2.el.capabilities

import org.mule.runtime.api.el.ExpressionLanguageCapabilitiesService
import org.mule.runtime.api.service.ServiceDefinition
import org.mule.runtime.api.service.ServiceProvider

class WeaveExpressionLanguageCapabilitiesServiceProvider extends ServiceProvider {

  /**
   * Built once for each provider instance, so every getServiceDefinition call returns the same
   * service object.
   */
  val serviceDefinition = new ServiceDefinition(classOf[ExpressionLanguageCapabilitiesService], new WeaveExpressionLanguageCapabilitiesService())

  override def getServiceDefinition(): ServiceDefinition = serviceDefinition

}
