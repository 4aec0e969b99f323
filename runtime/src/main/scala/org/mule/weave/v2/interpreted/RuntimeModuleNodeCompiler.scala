package org.mule.weave.v2.interpreted

import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.parser.phase.ParsingContext

/**
  * Gives the trees of the modules a running script imports: from the parent first (modules shared by many
  * scripts), else from its own parser. The parsers keep each module they parsed.
  */
class RuntimeModuleNodeCompiler(parser: ModuleParserManager, parent: Option[RuntimeModuleNodeCompiler]) {

  def compile(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[ModuleNode] = {
    parent.flatMap(_.compile(moduleName, parsingContext)).orElse({
      parser.parseModule(moduleName, parsingContext).filter(_.hasResult()).map(_.getResult().astNode)
    })
  }
}

object RuntimeModuleNodeCompiler {
  def apply(parser: ModuleParserManager, parent: Option[RuntimeModuleNodeCompiler]): RuntimeModuleNodeCompiler = new RuntimeModuleNodeCompiler(parser, parent)
}
