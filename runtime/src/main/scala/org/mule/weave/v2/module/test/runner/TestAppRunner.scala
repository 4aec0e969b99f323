/*
 * Command-line entry point that parses its arguments, then either runs with the config or prints a
 * message.
 */
package org.mule.weave.v2.module.test.runner

object TestAppRunner extends App {

  private val runner: TestCustomRunner = new TestCustomRunner
  // Left carries the config to run; Right carries text to print instead.
  runner.parseArgs(args) match {
    case Left(config) => runner.run(config)
    case Right(message) => println(message)
  }

}
