package org.mule.weave.v2.agent.server.commands

/**
  * <p>
  * A marker interface to determine that a command is internal of an out-of-process runtime.
  *
  */
trait InternalWeaveCommand {

}
