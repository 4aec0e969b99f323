/*
 * Serves runtime services from a map keyed by class. Each typed accessor looks up its own class
 * and gets None when nothing is registered under it.
 */
package org.mule.weave.v2.model

import org.mule.weave.v2.io.MemoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService

/**
 * customService holds implementations keyed by the class they are requested as; a class that is
 * not a key makes every matching accessor return None.
 */
class DefaultAdditionalServicesProvider(customService : Map[Class[_], _]) extends AdditionalServicesProvider {

  override def dataFormatService: Option[DataFormatExtensionsLoaderService] = lookupCustomService[DataFormatExtensionsLoaderService](classOf[DataFormatExtensionsLoaderService])

  override def charsetProviderService: Option[CharsetProviderService] = lookupCustomService[CharsetProviderService](classOf[CharsetProviderService])

  override def schedulerService: Option[TaskSchedulerService] = lookupCustomService[TaskSchedulerService](classOf[TaskSchedulerService])

  /**
   * The cast is unchecked because of erasure. A value stored under a class it doesn't implement
   * passes here and fails with ClassCastException only where the caller uses it as T.
   */
  override def lookupCustomService[T](service : Class[T]): Option[T] = customService.get(service).asInstanceOf[Option[T]]

  override def memoryService: Option[MemoryService] = lookupCustomService(classOf[MemoryService])

  override def propsService: Option[RuntimePropertiesService] = lookupCustomService(classOf[RuntimePropertiesService])

  override def envService: Option[EnvironmentService] = lookupCustomService(classOf[EnvironmentService])

  override def secManagerService: Option[SecurityManagerService] = lookupCustomService(classOf[SecurityManagerService])

  override def resResolverService: Option[ResourceResolverService] = lookupCustomService(classOf[ResourceResolverService])
}
