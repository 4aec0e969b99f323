package org.mule.weave.v2.module.test.runner

/**
  * The main the build plug-in's test goal forks: runs the tests and exits with 0 when all passed, 1 on failures or
  * errors, 2 (with the usage) when the arguments are wrong.
  */
object TestRunner {

  def main(args: Array[String]): Unit = {
    val runner = new TestCustomRunner
    val status = runner.parseArgs(args) match {
      case Left(config) => runner.run(config)
      case Right(message) =>
        System.err.println(message)
        2
    }
    sys.exit(status)
  }
}
