package org.mule.weave.v2.agent.api.commands

import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.Result

/**
  * A named operation of the agent server. The result is covariant, so any command taking a plain Body is a
  * Command[Body, Result].
  */
trait Command[B <: Body, +R <: Result] {

  def name: String

  def execute(body: B): R
}

/**
  * A command that needs no body: whatever body the request carries is ignored.
  */
trait NullaryCommand[+R <: Result] extends Command[Body, R] {

  def execute(): R

  override def execute(body: Body): R = execute()
}
