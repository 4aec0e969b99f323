// Stand-in for the IDE platform's event bus (org.mule.dx.platform.api.utils.eventbus), on which plug-ins publish
// events for the platform.
package org.mule.dx.platform.api.utils.eventbus

import org.slf4j.LoggerFactory

trait IEventBus {
  def fireEvent(event: Object): Unit
}

/** The platform's side of a bus: it records each event in the host's log. */
class EventBus(name: String) extends IEventBus {
  private val logger = LoggerFactory.getLogger(classOf[EventBus])

  override def fireEvent(event: Object): Unit = logger.info("[{}] {}", name: Any, event: Any)
}
