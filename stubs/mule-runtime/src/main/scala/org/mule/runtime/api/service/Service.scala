// Stand-in for the integration runtime's service API (org.mule.runtime.api.service): how a plug-in hands the runtime its services.
package org.mule.runtime.api.service

/**
  * Found by the runtime through the service loader; gives the service it provides.
  */
trait ServiceProvider {
  def getServiceDefinition(): ServiceDefinition
}

/**
  * A service and the interface the runtime registers it under.
  */
class ServiceDefinition(serviceClass: Class[_], service: AnyRef) {
  def getServiceClass(): Class[_] = serviceClass

  def getService(): AnyRef = service
}
