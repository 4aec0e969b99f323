/*
 * Starts the agent server from command-line arguments, or prints the parse error in red followed
 * by usage.
 */
package org.mule.weave.v2.agent.server

import org.mule.weave.v2.agent.server.util.AnsiColor

object AgentServerLauncher extends App {

  def main(): Unit = {
    val runner = new AgentServerRunner()
    // Here Left carries the parsed config and Right the error message.
    runner.parseArgs(args) match {
      case Left(config) => {
        runner.run(config)
      }
      case Right(errorMessage) => {
        println(AnsiColor.red(errorMessage))
        runner.printUsage()
      }
    }
  }

  // The App body runs at startup, so this call launches everything.
  main()
}
