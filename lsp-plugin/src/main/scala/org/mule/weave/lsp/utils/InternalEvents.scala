package org.mule.weave.lsp.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

import scala.collection.JavaConverters._

/**
  * A handler of one type of internal event; each event type has its own one-method handler trait.
  */
trait InternalEventHandler

class InternalEventType[T <: InternalEventHandler](val name: String) {
  override def toString: String = name
}

trait InternalEvent {
  def getType: InternalEventType[InternalEventHandler]

  def dispatch(handler: InternalEventHandler): Unit
}

/**
  * A project's own bus: the handlers registered for an event's type get it, in the order they registered, on
  * the executor.
  */
class InternalEventBus(executor: Executor) {

  private val handlers = new ConcurrentHashMap[InternalEventType[_], CopyOnWriteArrayList[InternalEventHandler]]()

  def register[T <: InternalEventHandler](eventType: InternalEventType[T], handler: T): Unit = {
    handlers.computeIfAbsent(eventType, _ => new CopyOnWriteArrayList[InternalEventHandler]()).add(handler)
  }

  def fire(event: InternalEvent): Unit = {
    val registered = Option(handlers.get(event.getType)).map(_.asScala.toList).getOrElse(Nil)
    executor.execute(() => registered.foreach(event.dispatch))
  }
}
