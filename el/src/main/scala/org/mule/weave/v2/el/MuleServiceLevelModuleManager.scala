package org.mule.weave.v2.el

import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleParsingPhasesManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider

/**
  * The modules shared by every expression of the service: those of the service's own class path (`dw::Core` …)
  * and of the registered module loaders, each parsed once.
  */
class MuleServiceLevelModuleManager {

  val serviceLevelParser: ModuleParsingPhasesManager = {
    val resolver = ClassLoaderWeaveResourceResolver(classOf[MuleServiceLevelModuleManager].getClassLoader)
    ModuleParsingPhasesManager(ModuleLoaderManager(Seq(ModuleLoader(resolver)), SPIBasedModuleLoaderProvider))
  }

  val serviceLevelCompiler: RuntimeModuleNodeCompiler = RuntimeModuleNodeCompiler(serviceLevelParser, None)

  /**
    * Parses the module ahead of the first expression; one that isn't there is left out.
    */
  def loadModule(name: NameIdentifier): Unit = {
    serviceLevelParser.parseModule(name, ParsingContext(name, serviceLevelParser, isMain = false))
  }
}
