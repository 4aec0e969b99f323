/*
 * Offers no services: every lookup returns None and the empty map is never consulted.
 */
package org.mule.weave.v2.model

object EmptyAdditionalServiceProvider extends DefaultAdditionalServicesProvider(Map.empty) {

  override def lookupCustomService[T](service : Class[T]): Option[T] = None
}
