/*
 * Lifecycle contract for a server: start, query running state, disconnect.
 */
package org.mule.weave.v2.agent.server

trait ServerProtocol {

  def isRunning: Boolean

  def start(): Unit

  def disconnect(): Unit

}
