// Stand-in for the integration runtime's scheduler API (org.mule.runtime.api.scheduler).
package org.mule.runtime.api.scheduler

import java.util.concurrent.ScheduledExecutorService

/**
 * This adds nothing to the executor, whereas the runtime's Scheduler also declares stop and
 * getName.
 */
trait Scheduler extends ScheduledExecutorService

trait SchedulerService {
  def ioScheduler(config: SchedulerConfig): Scheduler
}

class SchedulerConfig private(name: Option[String]) {
  def withName(name: String): SchedulerConfig = new SchedulerConfig(Some(name))

  def getSchedulerName(): String = name.orNull
}

object SchedulerConfig {
  def config(): SchedulerConfig = new SchedulerConfig(None)
}
