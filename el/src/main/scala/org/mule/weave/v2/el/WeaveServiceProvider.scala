package org.mule.weave.v2.el

import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService
import org.mule.runtime.api.scheduler.SchedulerService
import org.mule.runtime.api.service.{ServiceDefinition, ServiceProvider}

import java.util.Optional
import javax.inject.Inject

/**
 * Provides a service to be integrated as part of Mule Runtime
 */
class WeaveServiceProvider extends ServiceProvider {

  /**
   * Defaults to empty when nothing is injected. orElse(null) then hands the factory a null
   * scheduler service.
   */
  @Inject
  private val schedulerService: Optional[SchedulerService] = Optional.empty()

  /**
   * Provides the service definition to be integrated
   * @return service definition
   */
  override def getServiceDefinition(): ServiceDefinition = {
    // The factory accepts a null scheduler service and then builds languages without a scheduler.
    new ServiceDefinition(classOf[DefaultExpressionLanguageFactoryService],
      new WeaveDefaultExpressionLanguageFactoryService(schedulerService.orElse(null)))
  }

}
