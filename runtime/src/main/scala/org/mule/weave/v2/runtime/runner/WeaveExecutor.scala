/*
 * Defines executing a parsed AST under a configuration, yielding an integer result.
 */
package org.mule.weave.v2.runtime.runner

import org.mule.weave.v2.parser.ast.AstNode

trait WeaveExecutor {

  def scriptType(): String

  def execute(ast: AstNode, config: WeaveExecutorConfiguration): Int

}

/**
 * Only args is required; the other fields have defaults.
 */
case class WeaveExecutorConfiguration(args: Seq[String], inputs: Map[String, String] = Map(), outputPath: Option[String] = None, debug: Boolean = false, debugPort: Int = 4230)
