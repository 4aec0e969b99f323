package org.mule.weave.lsp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
  * The language server's thread pools; their threads are daemons, so they don't keep the host alive.
  */
object IDEExecutors {

  private def factory(name: String): ThreadFactory = {
    val count = new AtomicInteger()
    (runnable: Runnable) => {
      val thread = new Thread(runnable, s"dw-$name-${count.incrementAndGet()}")
      thread.setDaemon(true)
      thread
    }
  }

  private lazy val events = Executors.newSingleThreadExecutor(factory("events"))
  private lazy val default = Executors.newCachedThreadPool(factory("default"))
  private lazy val indexing = Executors.newFixedThreadPool(2, factory("indexing"))
  private lazy val indexingOrchestration = Executors.newCachedThreadPool(factory("indexing-orchestration"))

  /** Runs the handlers of internal events, one event after the other. */
  def eventsExecutor(): ExecutorService = events

  def defaultExecutor(): ExecutorService = default

  def indexingExecutor(): ExecutorService = indexing

  def indexingOrchestrationExecutor(): ExecutorService = indexingOrchestration
}
